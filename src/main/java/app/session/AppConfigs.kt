package app.session

/**
 * Holder through which some callers reach the two stores as AppConfigs.AppStorage and
 * AppConfigs.GameCache; each member hands on to the store of the same name.
 */
object AppConfigs {
    object AppStorage {
        fun isLoggedIn(): Boolean = app.session.AppStorage.isLoggedIn
        fun saveShareGameCode(code: String) = app.session.AppStorage.saveShareGameCode(code)
    }

    object GameCache {
        fun init() = app.session.GameCache.init()
        fun isShowDesktop(): Boolean = app.session.GameCache.isShowDesktop()
    }
}
