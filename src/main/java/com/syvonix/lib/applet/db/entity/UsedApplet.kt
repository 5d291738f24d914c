package com.syvonix.lib.applet.db.entity

/** One user's use of an applet: how often and when last. */
class UsedApplet(val id: String, val timeLastUsed: Long, val numberUsed: Int, val userId: String?)
