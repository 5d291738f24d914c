package com.syvonix.lib.applet.sdk.api

/** The host app's handler of the applets it starts through its local interface, made from its class name (AppletHandlerLoader). */
interface ILocalInterfaceAppletHandler
