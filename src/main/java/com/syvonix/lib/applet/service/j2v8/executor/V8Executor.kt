package com.syvonix.lib.applet.service.j2v8.executor

import com.eclipsesource.v8.V8

/** Runs a V8 runtime: [setupV8] prepares it once made, and every script work goes through [post], on the runtime's thread. */
interface V8Executor {

    fun start()

    fun setupV8(v8: V8)

    fun post(runnable: Runnable)

    fun shutdown()
}
