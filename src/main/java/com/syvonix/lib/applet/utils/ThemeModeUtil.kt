/*
 * Maps the applet UI config's themeStyle (0 light, 1 dark, 2 follow the system) onto AppCompat
 * night modes, styles and theme JSON, and tells the applet service when the system theme changes.
 * The last seen system mode is kept in SharedPreferences so that checkSystemThemeModeChange can
 * spot a change. Host night modes captured by the home activity are kept in memory for later
 * activities of the same applet id, so the home activity must be configured first.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.AppService
import org.json.JSONObject

public object ThemeModeUtil {

    private val TAG = "ThemeModeUtil"
    private val KEY_THEME_MODE = "theme_mode"
    private val EVENT_NOTIFY_THEME_CHANGE = "onThemeUpdate"
    const val LIGHT = "light"
    const val DARK = "dark"
    private const val KEY_JSON_THEME = "__theme__"

    /**
     * Does nothing unless darkMode is on. It sends onThemeUpdate only when a stored mode exists
     * and differs; for example, stored light with system dark sends {"theme":"dark"}. It always
     * stores the current mode, so the first call only seeds it.
     */
    @JvmStatic
    public fun checkSystemThemeModeChange(context: Context, appService: AppService, config: AppConfig) {
        if (!config.darkMode) {
            return
        }
        val systemThemeMode: String = getCurrentThemeMode(context)
        val oldSystemThemeMode: String = getStoredThemeMode(context)
        if (oldSystemThemeMode.isNotEmpty() && systemThemeMode != oldSystemThemeMode) {
            val themeMode = JSONObject()
            themeMode.put("theme", systemThemeMode)
            appService.sendEvent(EVENT_NOTIFY_THEME_CHANGE, themeMode.toString())
        }
        storeThemeMode(context, systemThemeMode)
    }

    /**
     * Styles other than 0, 1 and 2 leave the activity's night mode alone.
     */
    @JvmStatic
    public fun configActivityDarkMode(
        activity: AppCompatActivity,
        uiConfig: FinAppConfig.UIConfig?,
        homeAppId: String? = null
    ) {
        val themeStyle = getThemeStyleMode(uiConfig)
        FLog.d(TAG, "activity:${activity.javaClass.simpleName} ; configActivityDarkMode: $themeStyle ; uiConfig: ${gSon.toJson(uiConfig)}");
        when (themeStyle) {
            0 -> {//light
                setLocalNightMode(activity, AppCompatDelegate.MODE_NIGHT_NO)
            }
            1 -> {//dark
                setLocalNightMode(activity, AppCompatDelegate.MODE_NIGHT_YES)
            }
            2 -> {//auto
                val nightMode: Int = if (activity is FinAppHomeActivity) {
                    val hostAppNightMode = activity.intent.getIntExtra(
                        "hostAppNightMode",
                        AppCompatDelegate.getDefaultNightMode()
                    )
                    // In auto mode the home activity needs a non-null homeAppId. The host's night
                    // mode from the intent, or the default, is recorded here for other activities
                    // of that applet.
                    hostNightModeMap[homeAppId!!] = hostAppNightMode
                    hostAppNightMode
                } else {
                    val appId = activity.intent.getStringExtra("fin_app_id")
                    // Falls back to the default night mode when the home activity has recorded
                    // nothing for this id or the intent has no fin_app_id.
                    hostNightModeMap[appId] ?: AppCompatDelegate.getDefaultNightMode()
                }
                setLocalNightMode(activity, nightMode)
            }
        }
    }

    /**
     * Dark for style 1, or for style 2 while the system is in night mode; a null config counts as
     * style 0 and gives false.
     */
    @JvmStatic
    public fun isNeedSetDarkMode(uiConfig: FinAppConfig.UIConfig?, context: Context): Boolean {
        val themeStyleMode = getThemeStyleMode(uiConfig)
        // 暗黑模式
        return ((themeStyleMode == 2 && getCurrentThemeMode(context) == DARK) || themeStyleMode == 1)
    }

    /**
     * Held only in this process's memory.
     */
    private val hostNightModeMap = HashMap<String, Int>()

    private fun setLocalNightMode(activity: AppCompatActivity, nightMode: Int) {
        val defaultNightMode = AppCompatDelegate.getDefaultNightMode()
        FLog.d(TAG, "setLocalNightMode: $nightMode, defaultNightMode: $defaultNightMode");

        // 如果跟宿主的配置相同就不应用小程序的配置
        if (nightMode != defaultNightMode) {
            // When the mode equals the default, any earlier local mode on this activity is left as
            // it was.
            activity.delegate.localNightMode = nightMode
        }
    }

    @JvmStatic
    public fun getBottomSheetStyle(uiConfig: FinAppConfig.UIConfig?, context: Context): Int {
        return if (isNeedSetDarkMode(uiConfig, context)) {
            R.style.FinAppletTheme_BottomSheet_Dark
        } else {
            R.style.FinAppletTheme_BottomSheet
        }
    }

    // 获取当前主题模式
    @JvmStatic
    public fun getCurrentThemeMode(context: Context): String {
        // Both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED give LIGHT.
        val currentNightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val mode = if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            DARK
        } else {
            LIGHT
        };
        return mode;
    }

    @JvmStatic
    public fun getNightModeString(uiMode: Int): String {
        return when (uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> "YES"
            Configuration.UI_MODE_NIGHT_NO -> "NO"
            Configuration.UI_MODE_NIGHT_UNDEFINED -> "UNDEFINED"
            else -> "Unknown"
        }
    }

    @JvmStatic
    public fun storeThemeMode(context: Context, themeMode: String) {
        // Stored in the SharedPreferences file named after the package; apply writes to disk
        // asynchronously.
        val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(KEY_THEME_MODE, themeMode)
        editor.apply()
    }

    /**
     * Returns an empty string when nothing has been stored yet, which checkSystemThemeModeChange
     * treats as a first run.
     */
    @JvmStatic
    public fun getStoredThemeMode(context: Context) =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            .getString(KEY_THEME_MODE, null) ?: ""


    //通过是否需要设置暗黑模式获取 themeModeConfig model = (light 或者 dark)
    @JvmStatic
    public fun getThemeModeConfig(context: Context, systemConfig: JSONObject): JSONObject? {
        // Reads the applet-process uiConfig rather than a passed one, and returns the light or
        // dark object under __theme__. For example, {"__theme__":{"dark":{...}}} with style 1
        // gives the dark object. It returns null if uiConfig, __theme__ or that entry is missing.
        val uiConfig = FinAppEnv.finAppConfig.uiConfig;
        var jsonObject: JSONObject? = null;
        if (uiConfig != null) {
            val jsonObjectTemp = systemConfig.optJSONObject(KEY_JSON_THEME)
            if (jsonObjectTemp != null) {
                val themeModel = if (isNeedSetDarkMode(uiConfig, context)) DARK else LIGHT;
                return jsonObjectTemp.optJSONObject(themeModel)
            }
        }
        return jsonObject;
    }

    //自动适配暗黑模式
    @Deprecated("使用 isNeedSetDarkMode 判断现在需要设置的主题模式或者isThemeStyleAuto判断是不是跟随系统。" +
            " 之前的版本此方法false代表设置为浅色，现在false.是可以指定设置暗黑或者浅色")
    /**
     * Same result as isThemeStyleAuto: true only for themeStyle 2.
     */
    @JvmStatic
    public fun isAutoAdapterDarkMode(uiConfig: FinAppConfig.UIConfig?): Boolean {
        return isThemeStyleAuto(uiConfig)
    }

    @JvmStatic
    public fun isThemeStyleAuto(uiConfig: FinAppConfig.UIConfig?): Boolean {
        return getThemeStyleMode(uiConfig) == 2
    }

    /**
     * A null config means 0 (light); other values are returned unchecked.
     */
    internal fun getThemeStyleMode(uiConfig: FinAppConfig.UIConfig?): Int {
        return if (uiConfig == null) {
            0
        } else {
            uiConfig.themeStyle;
        }
    }
}
