/*
 * Gives any FragmentActivity a shared LifecycleRegistry: it looks up a tagged LifecycleFragment,
 * or adds a new one at once, so repeated calls reuse one registry.
 */
package com.syvonix.lib.applet.lifecycle

import androidx.fragment.app.FragmentActivity

private const val LIFECYCLE_FRAGMENT_TAG = "fin.lifecycle_fragment_tag"

fun FragmentActivity.getLifecycleRegistry(): LifecycleRegistry {
    return supportFragmentManager.let {
        (it.findFragmentByTag(LIFECYCLE_FRAGMENT_TAG) as? LifecycleFragment)
            ?: LifecycleFragment().apply {
                it.beginTransaction().add(this, LIFECYCLE_FRAGMENT_TAG).commitNowAllowingStateLoss()
            }
    }.lifecycleRegistry
}
