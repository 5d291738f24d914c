package app.config

/**
 * Intent-extra keys shared by the screens; WebNavigator hands out the same values under its names.
 */
object Keys {
    /** The web page a UrlWebActivity shows (a WebBean); also the search word and a shortcut's game. */
    const val extraKey = "extra_data"

    /** The game (GamesBean as JSON) a mini-program screen plays. */
    const val gameKey = "game_data"

    /** The update offer (CheckAppBean) in the update dialog's arguments. */
    const val appSerializableKey = "check_app"

    fun gameKey(): String = gameKey
}
