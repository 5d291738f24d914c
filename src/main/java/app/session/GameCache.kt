/*
 * Keeps app-wide session data in one multi-process MMKV store: the current game, a games path,
 * desktop flags, orientation, recent searches and hot search keys. Objects and lists are saved as
 * Gson JSON strings under fixed keys and parsed back on read. The list readers and getGame log
 * read failures and return an empty list or null instead. init must run before any other call,
 * because every method uses the lateinit kv.
 */
package app.session

import com.blankj.utilcode.util.GsonUtils
import com.games.yikegames.logic.model.GamesBean
import com.games.yikegames.logic.model.HotKeyBean
import com.tencent.mmkv.MMKV

object GameCache {
    private const val MMKV_ID = "yikeid"// mmkv存储id
    private lateinit var kv: MMKV

    /**
     * Returns the history newest first, in the order addSearchHistory wrote it. A missing key or
     * unparsable JSON gives an empty mutable list.
     */
    fun getSearchHistory(): MutableList<String> {
        return try {
            if (hasSearchHistory()) {
                val json = kv.decodeString("search_history")
                GsonUtils.fromJson<MutableList<String>>(
                    json,
                    GsonUtils.getListType(String::class.java)
                )
            } else {
                mutableListOf()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mutableListOf()
        }
    }

    /**
     * Each call decodes the stored JSON again, so the caller gets a fresh object, not a shared
     * instance.
     */
    fun getGame(): GamesBean? {
        return try {
            val json = kv.decodeString("game")
            GsonUtils.fromJson<GamesBean>(json, GamesBean::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getSearchHotKeys(): MutableList<HotKeyBean> {
        return try {
            if (hasSearchHotKeys()) {
                val json = kv.decodeString("search_hot_key")
                GsonUtils.fromJson<MutableList<HotKeyBean>>(
                    json,
                    GsonUtils.getListType(HotKeyBean::class.java)
                )
            } else {
                mutableListOf()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mutableListOf()
        }
    }

    fun saveGame(game: GamesBean) {
        kv.encode("game", GsonUtils.toJson(game))
    }

    fun saveGamesPath(path: String) {
        kv.encode("games_path", path)
    }

    fun addSearchHistory(search: String) {
        var searchHistory = if (hasSearchHistory()) {
            getSearchHistory()
        } else {
            mutableListOf(search)
        }
        val iterator = searchHistory.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next == search) {
                iterator.remove()
            }
        }
        searchHistory.add(0, search)
        if (searchHistory.size > 10) {
            // subList is a view of the first 10 items, and it is serialized at once, so only those
            // items are saved.
            searchHistory = searchHistory.subList(0, 10)
        }
        kv.encode("search_history", GsonUtils.toJson(searchHistory))
    }

    fun saveSearchHotKeys(hotKeyBeans: List<HotKeyBean>) {
        try {
            kv.encode("search_hot_key", GsonUtils.toJson(hotKeyBeans))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun hasSearchHotKeys() = kv.containsKey("search_hot_key")

    /**
     * After removal, hasSearchHistory is false and getSearchHistory returns an empty list.
     */
    fun clearSearchHistory() {
        kv.remove("search_history")
    }

    fun isShowDesktop(): Boolean {
        return kv.decodeBool("is_show_desktop", false)
    }

    fun init() {
        kv = MMKV.mmkvWithID(MMKV_ID, MMKV.MULTI_PROCESS_MODE)
    }

    fun hasSearchHistory(): Boolean {
        return kv.containsKey("search_history")
    }

    /**
     * The defaults differ: open_desktop reads true when unset, while is_show_desktop reads false.
     */
    fun isOpenDesktop() = kv.decodeBool("open_desktop", true)

    fun setShowDesktop(show: Boolean) {
        kv.encode("is_show_desktop", show)
    }

    fun setOpenDesktop(show: Boolean) {
        kv.encode("open_desktop", show)
    }

    fun setGamesOrientation(orientation: Boolean) {
        kv.encode("games_orientation", orientation)
    }

    // Other names for the game being played.
    fun getCurrentGame(): GamesBean? = getGame()
    val game: GamesBean? @JvmName("gameValue") get() = getGame()
}
