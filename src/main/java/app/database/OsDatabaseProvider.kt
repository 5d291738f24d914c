package app.database

import application.AppHost
import com.onesignal.session.internal.outcomes.impl.m_2
import database.DatabaseProvider
import database.OsDatabase

class OsDatabaseProvider(private val _application: AppHost) : DatabaseProvider {
    private var osDatabase: SqliteOsDatabase? = null
    private val lock = Any()

    override fun getOs(): OsDatabase {
        // The second null check inside the lock keeps two racing threads from each creating a
        // SqliteOsDatabase.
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
