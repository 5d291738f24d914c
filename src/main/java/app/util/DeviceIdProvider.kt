package app.util

import android.content.Context
import com.blankj.utilcode.util.DeviceUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Device identifiers. getGaid blocks, so call it off the main thread.
 */
object DeviceIdProvider {
    fun getDeviceId(context: Context): String = DeviceUtils.getUniqueDeviceId()

    /** The Google advertising id, or null where Play services cannot give one. */
    fun getGaid(context: Context): String? {
        return try {
            AdvertisingIdClient.getAdvertisingIdInfo(context).id
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
