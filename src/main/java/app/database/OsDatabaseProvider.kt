/*
 * Lazily builds one SQLite-backed OneSignal database per provider on first read of os, using an
 * outcome table provider and the application context.
 */
package app.database

import com.onesignal.core.internal.application.IApplicationService as AppHost
import com.onesignal.core.internal.database.IDatabase as OsDatabase
import com.onesignal.core.internal.database.IDatabaseProvider as DatabaseProvider
import com.onesignal.core.internal.database.impl.OSDatabase as SqliteOsDatabase
import com.onesignal.session.internal.outcomes.impl.OutcomeTableProvider as m_2

class OsDatabaseProvider(private val _application: AppHost) : DatabaseProvider {
    /**
     * Volatile so the unlocked first check sees a database written under the lock by another
     * thread.
     */
    @Volatile
    private var osDatabase: SqliteOsDatabase? = null
    private val lock = Any()

    override val os: OsDatabase get() {
        if (this.osDatabase == null) {
            synchronized(
                lock
            ) { if (this.osDatabase == null) {
                this.osDatabase = SqliteOsDatabase(m_2(), _application.appContext) }
            }
        }
        return osDatabase!!
    }

}
