package com.syvonix.lib.applet.db.entity

/** A certificate an applet's requests to one domain are checked against. */
class DomainCrt(val domain: String, val crt: String?)
