/*
 * Keeps the app's settings, login session, cached game lists, usage timing and ad timestamps in
 * one MMKV store, and that store is shared across processes. initKv must run before any other
 * member touches the store, because kv is a lateinit property. Objects and lists are saved as Gson
 * JSON strings. Their readers fall back to an empty list, null or a default object when the key is
 * absent or parsing throws. Several "first time" checks read a flag and then overwrite it in the
 * same call, so only the first call reports true. The initialized flag lives only in memory and is
 * never written to the store.
 */
package app.session

import app.config.GameCacheConfig
import app.util.LocaleHelper
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LanguageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ObjectUtils
import com.blankj.utilcode.util.TimeUtils
import com.games.yikegames.R
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.AppUsedTime
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.FirstBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.LoginBean
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.mmkv.MMKV

object AppStorage {
    /**
     * Assigned only by initKv; any accessor called before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var kv: MMKV
    private var initialized = false
    private const val kvId = "yikeid"

    /**
     * MULTI_PROCESS_MODE lets several processes of the app read and write the same store under
     * this id.
     */
    fun initKv() {
        kv = MMKV.mmkvWithID(kvId, MMKV.MULTI_PROCESS_MODE)
    }

    fun setInitialized(initialized: Boolean) { AppStorage.initialized = initialized }
    fun isInitialized(): Boolean = initialized

    /**
     * Reads true until saveFirstOpen(false) has been stored.
     */
    fun isFirstOpen(): Boolean = kv.decodeBool("first_open", true)
    fun saveFirstOpen(first: Boolean) { kv.encode("first_open", first) }

    fun getUserAvatar(): String = "${kv.decodeString("user_avatar")}"
    fun saveUserAvatar(name: String) { kv.encode("user_avatar", name) }

    /**
     * Falls back to the localized unLogin string when no username has been saved, so it needs
     * APP.context to be ready.
     */
    fun getUsername(): String = "${kv.decodeString("username", APP.context.resources.getString(R.string.unLogin))}"
    fun saveUsername(name: String) { kv.encode("username", name) }

    /**
     * Defaults to 2, and the two savers below only ever write 1 or 2.
     */
    fun getPageStyle(): Int = kv.decodeInt("page_style", 2)
    fun savePageStyleOne() { kv.encode("page_style", 1) }
    fun savePageStyleTwo() { kv.encode("page_style", 2) }

    /**
     * Falls back to the system locale's language code, such as "en", until saveLanguage stores a
     * choice.
     */
    fun getLanguage(): String {
        val defaultLanguage = LanguageUtils.getSystemLanguage().language
        return "${kv.decodeString("language", defaultLanguage)}"
    }
    /**
     * Applies the locale to the app context first and then persists it, so getLanguage reflects
     * the change on the next read.
     */
    fun saveLanguage(language: String) {
        LocaleHelper.applyLanguage(APP.context, language)
        kv.encode("language", language)
    }

    fun getInstall(): String = "${kv.decodeString("install", "")}"
    fun saveInstall(install: String) { kv.encode("install", install) }

    /**
     * The containsKey check makes a missing session come back as "", which isLoggedIn relies on.
     */
    fun getSession(): String {
        return if (kv.containsKey("session")) "${kv.decodeString("session")}" else ""
    }
    fun saveSession(token: String) { kv.encode("session", token) }

    /**
     * Returns 0 when no expiry has been saved.
     */
    fun getExpire(): Long {
        return if (kv.containsKey("expire")) kv.decodeLong("expire") else 0
    }
    fun saveExpire(expire: Long) { kv.encode("expire", expire) }

    fun saveInstallReferrer(referrer: String) { kv.encode("install_referrer", referrer) }

    fun getPromoter(): String = "${kv.decodeString("promoter", "")}"
    fun savePromoter(code: String) { kv.encode("promoter", code) }
    // Appends the "#end" marker so the promoter is no longer treated as active
    fun markPromoterEnded() {
        val p = getPromoter()
        // An empty promoter is left empty; a second call on "ABC#end" gives "ABC#end#end", which
        // still counts as ended.
        if (p.isNotEmpty()) {
            kv.encode("promoter", "${p}#end")
        }
    }
    /**
     * For example, "ABC" is active, while "ABC#end" and "" are not.
     */
    val isPromoterActive: Boolean
        get() {
            val p = getPromoter()
            return p.isNotEmpty() && !p.endsWith("#end")
        }

    fun saveLoginType(type: String) { kv.encode("login_type", type) }
    fun getLoginType(): String = "${kv.decodeString("login_type")}"

    fun saveLoginInfo(login: LoginBean) { kv.encode("login_info", GsonUtils.toJson(login)) }
    /**
     * Returns null when reading or parsing the stored JSON throws.
     */
    fun getLoginInfo(): LoginBean? {
        return try {
            GsonUtils.fromJson(kv.decodeString("login_info"), LoginBean::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun saveShareGameCode(code: String) { kv.encode("share_game_code", code) }
    fun getShareGameCode(): String? = kv.decodeString("share_game_code")

    /**
     * Each tag gets its own key, so lists for different tags never overwrite each other.
     */
    fun saveSearchMoreList(tag: String, list: List<GoodsBean>) {
        try {
            kv.encode("search_more_list_key$tag", GsonUtils.toJson(list))
        } catch (e: java.lang.Exception) { e.printStackTrace() }
    }
    private fun hasSearchMoreList(tag: String): Boolean = kv.containsKey("search_more_list_key$tag")
    /**
     * Returns a fresh empty list when nothing is stored for the tag or parsing fails.
     */
    fun getSearchMoreList(tag: String): List<GoodsBean> {
        try {
            if (hasSearchMoreList(tag)) {
                return GsonUtils.fromJson(kv.decodeString("search_more_list_key$tag"), GsonUtils.getListType(GoodsBean::class.java))
            }
        } catch (e: java.lang.Exception) { e.printStackTrace() }
        return ArrayList()
    }

    /**
     * Moves the code to the front and removes any earlier copy. For example, [a, b, c] plus b
     * becomes [b, a, c]. Only the 10 newest codes are kept.
     */
    fun addGamePlayHistory(code: String) {
        val oldList: MutableList<String> = if (hasGamePlayHistory()) {
            val list = getGamePlayHistory()
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                if (iterator.next() == code) iterator.remove()
            }
            list.add(0, code)
            list
        } else {
            ArrayList<String>().apply { add(code) }
        }
        val newList = if (oldList.size > 10) oldList.subList(0, 10) else oldList
        kv.encode("game_play_history", GsonUtils.toJson(newList))
    }
    /**
     * The returned list is mutable, which addGamePlayHistory needs in order to reorder it in
     * place.
     */
    fun getGamePlayHistory(): MutableList<String> {
        try {
            if (hasGamePlayHistory()) {
                return GsonUtils.fromJson(kv.decodeString("game_play_history"), GsonUtils.getListType(String::class.java))
            }
        } catch (e: java.lang.Exception) { e.printStackTrace() }
        return ArrayList()
    }
    fun hasGamePlayHistory(): Boolean = kv.containsKey("game_play_history")

    fun saveAppConfig(init: ConfigBean) {
        // A fresh config carries no update offer: the one the version check stored stays for the settings screen.
        val config = init.copy(innner_version_control = init.innner_version_control ?: getAppConfig().innner_version_control)
        kv.encode("app_config", GsonUtils.toJson(config))
    }
    /**
     * Any exception while reading or parsing yields a default ConfigBean() instead of failing.
     */
    fun getAppConfig(): ConfigBean {
        return try {
            GsonUtils.fromJson(kv.decodeString("app_config"), ConfigBean::class.java)
        } catch (e: Exception) {
            ConfigBean()
        }
    }

    fun getPlayRecordList(): MutableList<GoodsBean> {
        try {
            val time = System.currentTimeMillis()
            if (hasPlayRecord()) {
                return GsonUtils.fromJson(kv.decodeString("game_play_record"), GsonUtils.getListType(GoodsBean::class.java))
            }
            LogUtils.d("fetchPlayRecordList", System.currentTimeMillis() - time)
        } catch (e: java.lang.Exception) { e.printStackTrace() }
        return ArrayList()
    }
    /**
     * Removes every entry whose code matches, and writes the list back only when a record key
     * already exists.
     */
    fun removePlayRecord(gamesBean: GoodsBean) {
        if (hasPlayRecord()) {
            val list = getPlayRecordList()
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().code == gamesBean.code) iterator.remove()
            }
            kv.encode("game_play_record", GsonUtils.toJson(list))
        }
    }
    /**
     * Works like addGamePlayHistory but matches entries by GoodsBean.code and keeps the 50 newest.
     * For example, adding game X to [Y, X] saves [X, Y].
     */
    fun addPlayRecord(gamesBean: GoodsBean) {
        try {
            val time = System.currentTimeMillis()
            val oldList: MutableList<GoodsBean> = if (hasPlayRecord()) {
                val list = getPlayRecordList()
                val iterator = list.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().code == gamesBean.code) iterator.remove()
                }
                list.add(0, gamesBean)
                list
            } else {
                ArrayList<GoodsBean>().apply { add(gamesBean) }
            }
            val newList = if (oldList.size > 50) oldList.subList(0, 50) else oldList
            kv.encode("game_play_record", GsonUtils.toJson(newList))
            LogUtils.d("savePlayRecordList", System.currentTimeMillis() - time)
            // Posts an empty string on "event_synch_history" after each successful save, so
            // subscribers can sync the history.
            LiveEventBus.get<String>("event_synch_history").post("")
        } catch (e: java.lang.Exception) { e.printStackTrace() }
    }
    private fun hasPlayRecord(): Boolean = kv.containsKey("game_play_record")

    fun getGameAppWidget(): List<GoodsBean> {
        try {
            if (hasGameAppWidget()) {
                return GsonUtils.fromJson(kv.decodeString("game_app_widget"), GsonUtils.getListType(GoodsBean::class.java))
            }
        } catch (e: java.lang.Exception) { e.printStackTrace() }
        return ArrayList()
    }
    private fun hasGameAppWidget(): Boolean = kv.containsKey("game_app_widget")
    fun saveGameAppWidget(list: List<GoodsBean>) { kv.encode("game_app_widget", GsonUtils.toJson(list)) }

    fun saveGamePlayRecom(list: List<GoodsBean>) {
        try {
            kv.encode("game_play_recom", GsonUtils.toJson(list))
        } catch (e: Exception) { e.printStackTrace() }
    }
    private fun hasGamePlayRecom(): Boolean = kv.containsKey("game_play_recom")
    fun getGamePlayRecom(): List<GoodsBean> {
        try {
            if (hasGamePlayRecom()) {
                return GsonUtils.fromJson(kv.decodeString("game_play_recom"), GsonUtils.getListType(GoodsBean::class.java))
            }
        } catch (e: Exception) { e.printStackTrace() }
        return ArrayList()
    }

    fun saveFirstScreen(login: FirstBean) { kv.encode("first_screen", GsonUtils.toJson(login)) }
    fun getFirstScreen(): FirstBean? = try {
        GsonUtils.fromJson(kv.decodeString("first_screen"), FirstBean::class.java)
    } catch (e: Exception) { null }

    /**
     * Replaces the whole record with the first 50 given entries, without removing duplicates or
     * posting the sync event.
     */
    fun saveGamePlayRecord(newHistoryList: List<GoodsBean>) {
        try {
            val newList = if (newHistoryList.size > 50) newHistoryList.subList(0, 50) else newHistoryList
            kv.encode("game_play_record", GsonUtils.toJson(newList))
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Remembered per key: the first call for a given key returns true and stores false, and later
     * calls return false.
     */
    fun isFirstOpenDetail(key: String): Boolean {
        val firstOpenDetail = kv.decodeBool("first_open_detail$key", true)
        kv.encode("first_open_detail$key", false)
        return firstOpenDetail
    }

    fun getAppUsedTimeList(): MutableList<AppUsedTime> {
        try {
            if (hasAppUsedTime()) {
                return GsonUtils.fromJson(kv.decodeString("APP_TOTAL_TIME"), GsonUtils.getListType(AppUsedTime::class.java))
            }
        } catch (e: java.lang.Exception) { e.printStackTrace() }
        return ArrayList()
    }
    private fun hasAppUsedTime(): Boolean = kv.containsKey("APP_TOTAL_TIME")

    fun recordAppUsedTime(time: Long, onRunning: Boolean) {
        if (time < 0) return
        try {
            val list = getAppUsedTimeList()
            // While running, the time is added to the newest entry, and nothing is saved if the
            // list is empty. Otherwise all earlier entries are marked finished and a new one is
            // appended with id one above the highest existing id, e.g. ids 0 and 2 give id 3.
            if (onRunning) {
                if (list.isNotEmpty()) {
                    // Updates the parsed entry in place, and the whole list is then re-encoded so
                    // the new duration persists.
                    list[list.size - 1].duration += time
                    kv.encode("APP_TOTAL_TIME", GsonUtils.toJson(list))
                }
            } else {
                list.forEach { it.finish = true }
                // With an empty list, maxOfOrNull gives null, so the first entry gets id -1 + 1 =
                // 0.
                val appUsedTime = AppUsedTime((list.maxOfOrNull { it.id } ?: -1) + 1, time, false, false)
                list.add(appUsedTime)
                kv.encode("APP_TOTAL_TIME", GsonUtils.toJson(list))
            }
        } catch (e: java.lang.Exception) { e.printStackTrace() }
    }
    /**
     * Keeps only the entries whose id is not listed; ids that match nothing are ignored, and the
     * key is rewritten even when nothing was removed.
     */
    fun removeUsedTimeByIds(idsList: List<Int>) {
        val list = getAppUsedTimeList()
        val newList = ArrayList<AppUsedTime>()
        for (usedTime in list) {
            if (!idsList.contains(usedTime.id)) {
                newList.add(usedTime)
            }
        }
        kv.encode("APP_TOTAL_TIME", GsonUtils.toJson(newList))
    }

    /**
     * Returns the System.nanoTime value saved by savePauseTimestamp, or 0 after
     * clearPauseTimestamp or when none was saved.
     */
    fun getAppPauseDuration(): Long {
        try {
            val time = getLong("app_pause_duration", 0)
            LogUtils.e("获取置于后台，记录时间点：$time")
            return time
        } catch (e: java.lang.Exception) { e.printStackTrace() }
        return 0L
    }

    @JvmStatic
    fun saveLong(key: String, time: Long) {
        try {
            kv.encode(key, time)
        } catch (e: java.lang.Exception) { e.printStackTrace() }
    }
    @JvmStatic
    fun getLong(key: String, def: Long): Long {
        try {
            return kv.decodeLong(key, def)
        } catch (e: java.lang.Exception) { e.printStackTrace() }
        return def
    }

    @JvmStatic
    fun saveString(key: String, value: String) {
        try {
            kv.encode(key, value)
        } catch (e: java.lang.Exception) { e.printStackTrace() }
    }
    @JvmStatic
    fun getString(key: String, defaultValue: String): String {
        try {
            return kv.decodeString(key, defaultValue) ?: defaultValue
        } catch (e: java.lang.Exception) { e.printStackTrace() }
        return defaultValue
    }

    /**
     * System.nanoTime is a monotonic reading, meaningful only when compared with another nanoTime
     * reading from the same process run, not as wall-clock time.
     */
    fun savePauseTimestamp() {
        try {
            val time = System.nanoTime()
            saveLong("app_pause_duration", time)
            LogUtils.e("置于后台，记录时间点：$time")
        } catch (e: java.lang.Exception) { e.printStackTrace() }
    }
    /**
     * Writes 0 instead of removing the key, so getAppPauseDuration reads 0 afterwards.
     */
    fun clearPauseTimestamp() {
        try {
            saveLong("app_pause_duration", 0)
            LogUtils.e("清除记录时间点")
        } catch (e: java.lang.Exception) { e.printStackTrace() }
    }

    fun saveAddWidgetFlag(hasAddWidget: Boolean) {
        kv.encode("add_widget", hasAddWidget)
    }
    val isAddWidget: Boolean
        get() = kv.decodeBool("add_widget", false)

    /**
     * One-shot: returns true on the very first call ever and false from then on.
     */
    fun isFirstPopupApp(): Boolean {
        val firstPopupApp = kv.decodeBool("first_popup_app", true)
        kv.encode("first_popup_app", false)
        return firstPopupApp
    }

    /**
     * Stored as "lon#lat". For example, 106.8 and -6.2 become "106.8#-6.2", which getLongLatParts
     * splits back into ["106.8", "-6.2"].
     */
    fun saveLongLat(log: Double, lat: Double) {
        try {
            kv.encode("long_lat", "${log}#${lat}")
        } catch (e: Exception) { e.printStackTrace() }
    }
    fun getLongLatParts(): List<String>? {
        try {
            // With nothing saved, the default "" splits into a single empty string.
            val logLat = kv.decodeString("long_lat", "")
            return logLat?.split("#")
        } catch (e: Exception) { e.printStackTrace() }
        return null
    }

    /**
     * The default is two days before now, so the first call ever counts as "not today" and returns
     * true. Each call stamps the current time, so later calls on the same day return false.
     */
    fun isFirstPopupToday(): Boolean {
        val todayFirst = TimeUtils.isToday(kv.decodeLong("first_popup_today_open", TimeUtils.getNowMills() - 2 * 24 * 60 * 60 * 1000))  //上次打开是否今天
        kv.encode("first_popup_today_open", TimeUtils.getNowMills())
        return !todayFirst
    }

    /**
     * Logged in means a non-empty session token is stored.
     */
    fun isLoggedIn(): Boolean = ObjectUtils.isNotEmpty(getSession())

    /**
     * Clears only the login object, session and expiry; the username, avatar and login_type keys
     * stay stored.
     */
    fun clearLoginData() {
        kv.remove("login_info")
        kv.remove("session")
        kv.remove("expire")
    }

    /**
     * Due only in googleMode, when the cache is ready, and when more than timeoutMs has passed
     * since open_app_time; a stored time of 0 makes the elapsed test pass. The timestamp is not
     * updated here, so saveOpenAppTime is a separate step.
     */
    fun isOpenAppAdDue(): Boolean {
        val cache = GameCacheConfig
        if (!cache.googleMode) return false
        val lastTime = getLong("open_app_time", 0L)
        return cache.ready && System.currentTimeMillis() - lastTime > cache.timeoutMs
    }

    fun saveOpenAppTime() {
        saveLong("open_app_time", System.currentTimeMillis())
    }

    /**
     * Unlike isOpenAppAdDue, this stamps trigger_ad_time on every call once googleMode is on, even
     * when it returns false. For example, with a 60000 ms interval and calls at 0 s and 30 s, the
     * second call returns false and restarts the wait.
     */
    fun isTriggerAdDue(): Boolean {
        val cache = GameCacheConfig
        if (!cache.googleMode) return false
        val lastTime = getLong("trigger_ad_time", 0L)
        val flag = cache.cacheEnabled && System.currentTimeMillis() - lastTime > cache.refreshIntervalMs
        saveTriggerAdTime()
        return flag
    }

    fun saveTriggerAdTime() {
        saveLong("trigger_ad_time", System.currentTimeMillis())
    }

    fun saveDeviceAdded() { kv.encode("device_added", true) }

    /**
     * The stored language as the server and the language screen name it: "in" for Indonesian
     * (stored as "id" or "in"), "en" for anything else.
     */
    fun getLanguage2(): String = if (getLanguage() == "id" || getLanguage() == "in") "in" else "en"
}
