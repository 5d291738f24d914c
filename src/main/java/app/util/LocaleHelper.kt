/*
 * Stores the user's language choice in private preferences, reads it back limited to "en" or "id",
 * and applies a language to the app's resources.
 */
package app.util

import android.content.Context
import android.content.res.Configuration

import com.blankj.utilcode.util.LanguageUtils

import java.util.Locale

abstract class LocaleHelper {
    companion object {

        fun saveLanguage(newBase: Context, language: String) {
            val prefs = newBase.getSharedPreferences("share_data", Context.MODE_PRIVATE)
            prefs.edit().putString("language", language).apply()
        }

        fun getSavedLanguage(newBase: Context): String {
            return try {
                val prefs = newBase.getSharedPreferences("share_data", Context.MODE_PRIVATE)
                // With nothing saved, the system language is the default; every value but "id"
                // maps to "en", so "fr" gives "en", and any exception also gives "en".
                return prefs.getString("language", LanguageUtils.getSystemLanguage().getLanguage())?.let {
                        if ("en" == it) {
                            "en"
                        } else if ("id" == it) {
                            "id"
                        }else{
                            "en"
                        }
                    }?: "en"
            } catch (e: Exception) {
                "en"
            }
        }

        /** The saved language, read before the key-value store is ready (Application start). */
        fun getLocale(newBase: Context): String = getSavedLanguage(newBase)

        /** Saves the language and switches the running app's resources to it. */
        fun applyLanguage(context: Context, language: String) {
            // Saved first and as given, so a later getSavedLanguage reads it back, mapping
            // anything but en or id to en.
            saveLanguage(context, language)
            val resources = context.applicationContext.resources
            // Copies the current configuration so every other setting is kept and only the locale
            // changes.
            val config = Configuration(resources.configuration)
            config.setLocale(Locale(language))
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }
}
