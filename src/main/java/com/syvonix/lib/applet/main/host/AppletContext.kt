package com.syvonix.lib.applet.main.host

/** The running applet's context: the checker of its domains, once its domain group is loaded. */
class AppletContext {
    var domainChecker: DomainChecker? = null
}

/** The applet's domains by kind ("business", "request", ...): the first of a kind is its URL. */
class DomainChecker(private val domains: Map<String, List<String>>) {
    fun getDomainUrl(type: String): String? = domains[type]?.firstOrNull()
}
