package app.util

import android.util.LruCache
import com.games.yikegames.logic.model.GamesBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Gson helpers. The game cache ("appid_game_info") is a JSON object from applet id to game.
 */
object JsonUtils {
    private val gson = Gson()

    fun toJson(any: Any?): String = gson.toJson(any)

    fun toJsonString(any: Any?): String = toJson(any)

    fun mapToJson(map: Map<String, Any?>?): String? = if (map == null) null else gson.toJson(map)

    /** Null for null or unparsable text. */
    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** The game cache as a map from applet id to game; null for empty or unparsable text. */
    fun parseCache(json: String?): Map<String, GamesBean>? {
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson<Map<String, GamesBean>>(json, object : TypeToken<Map<String, GamesBean>>() {}.type)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** The game cache as an LruCache (the shape GameCacheConfig keeps in memory). */
    fun gsonDeserialize(json: String?): LruCache<String, GamesBean>? {
        val map = parseCache(json) ?: return null
        val cache = LruCache<String, GamesBean>(maxOf(map.size, 1))
        map.forEach { (appId, game) -> cache.put(appId, game) }
        return cache
    }

    fun toGameCache(json: String?): LruCache<String, GamesBean>? = gsonDeserialize(json)
}
