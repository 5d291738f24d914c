/*
 * Headless fragment, added to a FragmentActivity under a fixed tag, that relays its
 * onConfigurationChanged to registered ConfigurationListener objects. getOrCreate reuses the
 * fragment already held by the support fragment manager or adds a new one. Listeners are kept in
 * insertion order without duplicates and are dropped when the fragment is destroyed. The lifecycle
 * overrides annotated with SensorsDataInstrumented call super and then forward the event to
 * FragmentTrackHelper.
 */
package com.syvonix.lib.applet.adaptive

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.modules.ext.CallbackDispatcher
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import java.util.HashMap
import java.util.LinkedList

class ActivityHookerFragment : Fragment() {


    /**
     * Insertion order is the dispatch order. The list is cleared in onDestroy, so listeners must
     * register again with any new fragment instance.
     */
    private val listeners = LinkedList<ConfigurationListener>()

    private var viewCache :HashMap<*,*> ?= null
    fun clearViewCache(){
        viewCache?.clear()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        CallbackDispatcher.dispatch(listeners) { listener ->
            listener.onConfigurationChanged(newConfig)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        listeners.clear()
    }

    fun addListener(listener: ConfigurationListener) {
        // A duplicate add is ignored, so a listener registered twice is still called once per
        // change. contains is a linear scan of the list.
        if (listeners.contains(listener)) return

        listeners.add(listener)
    }

    fun removeListener(listener: ConfigurationListener) {
        listeners.remove(listener)
    }

    interface ConfigurationListener {

        fun onConfigurationChanged(newConfig: Configuration)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {

        /**
         * The fragment is both registered and looked up under this tag, so getOrCreate finds an
         * existing instance only while the tag stays the same.
         */
        private val TAG = "com.syvonix.lib.applet.TAG_HOOKER"

        fun getOrCreate(activity: FragmentActivity): ActivityHookerFragment {
            val manager = activity.supportFragmentManager
            var hooker = manager.findFragmentByTag(TAG) as? ActivityHookerFragment
            if (hooker == null) {
                hooker = ActivityHookerFragment()
                // commit schedules the add rather than running it at once, so findFragmentByTag
                // sees this fragment only after the transaction executes. The caller gets the new
                // instance directly.
                manager.beginTransaction().add(hooker, TAG).commit()
            }
            return hooker
        }
    }

    @SensorsDataInstrumented
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    @SensorsDataInstrumented
    override fun onPause() {
        super.onPause()
        FragmentTrackHelper.trackFragmentPause(this)
    }

    @SensorsDataInstrumented
    override fun onResume() {
        super.onResume()
        FragmentTrackHelper.trackFragmentResume(this)
    }

    @SensorsDataInstrumented
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }

    @SensorsDataInstrumented
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }
}
