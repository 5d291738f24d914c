package app.logging

import com.onesignal.debug.internal.logging.Logging
import debug.LogLevel
import debug.LogSettings

class LogLevelSettings : LogSettings {
    /**
     * Constructing this writes defaults into the global Logging state, replacing whatever levels
     * were set before.
     */
    init {
        logLevel = LogLevel.WARN
        alertLevel = LogLevel.NONE
    }

    override var alertLevel: LogLevel
        get() = Logging.getVisualLogLevel()
        set(value) {
            Logging.setVisualLogLevel(value)
        }

    override var logLevel: LogLevel
        get() = Logging.getLogLevel()
        set(value) {
            Logging.setLogLevel(value)
        }
}
