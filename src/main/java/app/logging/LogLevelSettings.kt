/*
 * Backs the push SDK's debug-manager interface with the SDK's shared Logging levels. Creating an
 * instance resets them to WARN for logs and NONE for visual alerts, and both properties then read
 * and write those shared values directly.
 */
package app.logging

import com.onesignal.debug.internal.logging.Logging
import com.onesignal.debug.LogLevel
import com.onesignal.debug.IDebugManager as LogSettings

class LogLevelSettings : LogSettings {
    init {
        Logging.logLevel = LogLevel.WARN
        Logging.visualLogLevel = LogLevel.NONE
    }

    override var alertLevel: LogLevel
        get() = Logging.visualLogLevel
        set(value) {
            Logging.visualLogLevel = value
        }

    override var logLevel: LogLevel
        get() = Logging.logLevel
        set(value) {
            Logging.logLevel = value
        }
}
