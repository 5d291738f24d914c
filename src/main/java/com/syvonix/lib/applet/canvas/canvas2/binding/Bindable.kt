package com.syvonix.lib.applet.canvas.canvas2.binding

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.canvas2.inject.bind

/** An object a game's V8 runtime sees: its bound members (see `Bind`) in an object of the runtime. */
interface Bindable {

    /** The keys of the bound fields whose changes the object follows. */
    fun getCareForFieldKeys(): Array<String> = emptyArray()

    /** A new object of [v] with this object's bound members. */
    fun toV8Object(v: V8): V8Object = V8Object(v).also { it.bind(this) }
}
