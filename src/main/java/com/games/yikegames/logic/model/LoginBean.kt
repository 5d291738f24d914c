/*
 * Holds profile strings, a TokenBean and a nullable id; all fields are mutable and have no
 * defaults.
 */
package com.games.yikegames.logic.model

data class LoginBean (
    var channel:String,
    var email:String,
    var language:String,
    var avatar:String,
    var nickname:String,
    var token:TokenBean,
    var id:String?
)
