package app.util

/**
 * The app's languages and the codes they are stored under (LocaleHelper keeps "en" and "id";
 * AppStorage.language2 reports "id" as "in").
 */
enum class AppLanguage(val language: String) {
    ENGLISH("en"),
    IN("id")
}
