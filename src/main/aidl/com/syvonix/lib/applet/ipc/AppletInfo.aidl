package com.syvonix.lib.applet.ipc;

parcelable AppletInfo;
