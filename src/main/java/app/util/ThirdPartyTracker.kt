package app.util

import android.content.Context
import com.games.yikegames.uitl.EventTracker

/**
 * Forwards an analytics event to Facebook App Events; null values are left out.
 */
object ThirdPartyTracker {
    fun onEvent(context: Context, eventId: String, params: Map<String, Any?>?) {
        val values = HashMap<String, Any>()
        params?.forEach { (key, value) -> if (value != null) values[key] = value }
        EventTracker.logAppEventsFacebook(context, eventId, values)
    }
}
