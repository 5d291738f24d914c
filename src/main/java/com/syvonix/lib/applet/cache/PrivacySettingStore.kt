/*
 * Keeps each applet's PrivacySetting in a MemoryCacheStore under /privacysetting, keyed by appId,
 * and reads it back from text with Gson.
 */
package com.syvonix.lib.applet.cache

import android.content.Context
import com.syvonix.lib.applet.rest.model.PrivacySetting

/** Each applet's privacy setting, as its store last answered it. */
internal class PrivacySettingStore(context: Context) : MemoryCacheStore<PrivacySetting>(context) {

    override fun getPathPrefix(): String = "/privacysetting"

    override fun getKey(t: PrivacySetting): String = t.appId.orEmpty()

    override fun parse(text: String): PrivacySetting? = gson.fromJson(text, PrivacySetting::class.java)

    /**
     * saveSetting and remove only pass on to the base store's save and deleteByKey.
     */
    fun saveSetting(setting: PrivacySetting) = save(setting)

    fun remove(appId: String) = deleteByKey(appId)
}
