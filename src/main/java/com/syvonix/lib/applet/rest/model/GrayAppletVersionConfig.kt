package com.syvonix.lib.applet.rest.model

/** One fact about the device or user (its model, system, network, ...) that a store's gray release can be aimed at. */
class GrayAppletVersionConfig(val key: String, val value: Any)
