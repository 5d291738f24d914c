package com.syvonix.lib.applet.pagecore.components.wheel.model

/** An option of a wheel (a column value, a year, a month, an hour ...) with the options it leads to on the next wheel. */
class WheelOption @JvmOverloads constructor(val value: Any, val children: List<WheelOption>? = null)
