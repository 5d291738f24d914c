/*
 * Gets one location fix and reports it through a LocationCallback. requestLocation fails at once
 * unless GPS or network is enabled. It then reports the most accurate last-known fix among all
 * enabled providers, or else the last fix of the best coarse low-power provider. Only when no
 * cached fix exists does it register two listeners, which deliver the first live fix or a failure
 * and then unregister both. callback and locationManager live in fields so those listeners can
 * reach them, and removeUpdates cancels an outstanding request.
 */
package app.util

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils

class LocationHelper {
    private var locationManager: LocationManager? = null
    private var provider: String? = null
    /**
     * Read by the listeners; a later requestLocation replaces it, so listeners still pending then
     * report to the newer caller.
     */
    private var callback: LocationCallback? = null

    interface LocationCallback {
        fun onLocation(location: Location)

        fun onFailure()
    }

    fun requestLocation(
        context: Context,
        locationListener: LocationCallback
    ) {
        try {
            callback = locationListener
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // 获取所有可用的位置提供器
            val providers: List<String>? = locationManager?.getProviders(true)
            // GPS wins over network when both are enabled, but the chosen provider only decides
            // whether the method goes on, because the search below uses every enabled provider.
            if (providers != null && providers.contains(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER
                LogUtils.v("TAG", "定位方式GPS")
            } else if (providers != null && providers.contains(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER
                LogUtils.v("TAG", "定位方式Network")
            } else {
                locationListener.onFailure()
                return
            }

            if (provider == null) {
                return
            }

            //获取最新的定位信息
            var bestLocation: Location? = null
            // providers is non-null here because both branches that continue required it.
            for (name in providers) {
                val location = locationManager?.getLastKnownLocation(name)
                // 寻找精确度最高的 Provider
                if (location != null) {
                    // Accuracy is a radius in metres, so the smaller value wins: a 5 m GPS fix
                    // replaces a 30 m network fix.
                    if (bestLocation == null || location.accuracy < bestLocation.accuracy) {
                        bestLocation = location
                    }
                }
            }
            //如果最新的定位秀的Null
            if (bestLocation == null) {
                //那就获取一个新的
                val criteria = Criteria()
                criteria.accuracy = Criteria.ACCURACY_COARSE
                criteria.isAltitudeRequired = false
                criteria.isBearingRequired = false
                criteria.isCostAllowed = true
                criteria.powerRequirement = Criteria.POWER_LOW

                //获取一个可用的Provider
                val bestProvider =
                    locationManager?.getBestProvider(criteria, true)
                // Only a non-empty provider name is queried; otherwise bestLocation stays null and
                // live updates are requested below.
                if (!(bestProvider == null || TextUtils.isEmpty(bestProvider))) {
                    bestLocation = locationManager?.getLastKnownLocation(bestProvider)
                }
            }
            // Without a cached fix, updates are requested from each enabled provider at 600 ms and
            // 1 m minimums; the first fix from either removes both listeners.
            if (bestLocation != null) {
                locationListener.onLocation(bestLocation)
            } else {
               //重新请求
                if (providers.contains(LocationManager.GPS_PROVIDER)) {
                    locationManager?.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        600,
                        1f,
                        gpsListener
                    )
                }
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationManager?.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        600,
                        1f,
                        networkListener
                    )
                }
            }
        } catch (e: SecurityException) {
            // Without location permission this is reached and failure is reported.
            e.printStackTrace()
            locationListener.onFailure()
        }
    }


    /**
     * Called by both listeners after their first event and usable by the owner to cancel; does
     * nothing before requestLocation has set locationManager.
     */
    fun removeUpdates() {
        locationManager?.removeUpdates(gpsListener)
        locationManager?.removeUpdates(networkListener)
    }

    /**
     * Created as a property initializer during construction, so it exists before any request can
     * register it.
     */
    private val gpsListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Unregisters before calling back, so a callback that starts a new request does not
            // have its fresh registration removed by this listener.
            removeUpdates()
            callback?.onLocation(location)
        }

        // Disabling either provider removes both listeners and reports failure.
        override fun onProviderDisabled(provider: String) {
            super.onProviderDisabled(provider)
            removeUpdates()
            callback?.onFailure()
        }

        override fun onProviderEnabled(provider: String) {
            super.onProviderEnabled(provider)
        }
    }
    /**
     * Mirrors gpsListener for the network registration, with the same unregister-then-report
     * order.
     */
    private val networkListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            removeUpdates()
            callback?.onLocation(location)
        }

        override fun onProviderDisabled(provider: String) {
            super.onProviderDisabled(provider)
            removeUpdates()
            callback?.onFailure()
        }

        override fun onProviderEnabled(provider: String) {
            super.onProviderEnabled(provider)
        }
    }
}
