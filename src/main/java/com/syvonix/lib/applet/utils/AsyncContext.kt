package com.syvonix.lib.applet.utils

/** The background run a step of work is handed, as it runs off the calling thread. */
class AsyncContext
