package com.syvonix.lib.applet.main.loader

/** The loader of an applet into its host (AppletLoader): what the host's parts are handed. */
interface IAppletLoader
