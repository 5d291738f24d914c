package com.syvonix.lib.applet.modules.supervise.model

/** The device's and SDK's details an applet reads for supervision (getSuperviseInfo); values the device doesn't give are "". */
data class SuperviseInfo(
    val osVersion: String,
    val imei: String,
    val meid: String,
    val sdkVersion: String,
    val imsi: String,
    val iccid: String,
    val phoneNumber: String,
    val baseStationId: String,
    val cellId: String,
    val networkType: String,
    val ip: String,
    val location: String,
    val uuid: String,
    val mac: String,
    val packageName: String
)
