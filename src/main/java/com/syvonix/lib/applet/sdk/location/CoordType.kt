package com.syvonix.lib.applet.sdk.location

/** The coordinates a fix is given in: the system's (WGS84) or the map services' (GCJ02). */
enum class CoordType { WGS84, GCJ02 }
