package com.syvonix.lib.applet.sdk.api

/** The applet network APIs a host's IAppletNetWorkConfigHandler can take over. */
enum class NetWorkAPI {
    Request,
    UploadFile,
    DownloadFile,
    ImageLoad
}
