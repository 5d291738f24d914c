package com.syvonix.lib.applet.canvas2

import com.syvonix.lib.applet.canvas.base.CanvasHost

/** A game canvas's drawing context: a canvas drawn into a bitmap of its own. */
typealias CanvasContext = CanvasHost
