/*
 * Holds nullable IP and location fields, each defaulting to an empty string rather than null.
 */
package com.games.yikegames.logic.model

data class IpInfo(

    var ip:String? = "",
    var isoCode:String? =""  ,
    var country:String? = "",
    var province:String? =  "" ,
    var city:String?= ""
)
