/*
 * Hands out the activity's default ViewModelProvider.Factory, read afresh on each invocation
 * rather than captured at construction.
 */
package com.games.yikegames.ui.main.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityViewModelFactoryLookup(
    private val activity: ComponentActivity
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
