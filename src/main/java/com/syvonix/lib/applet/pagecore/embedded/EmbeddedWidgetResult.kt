package com.syvonix.lib.applet.pagecore.embedded

import android.view.View

/** What a same-layer widget's name resolves to: the native view that it draws (null when there is none). */
class EmbeddedWidgetResult(val view: View?)
