package com.games.yikegames.base

import androidx.lifecycle.ViewModel
import com.games.yikegames.logic.model.LoadBean
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * App-wide loading and toast events; BaseActivity and BaseFragment collect them for the screen
 * in front. Emits never suspend, so they can be sent from any collector or callback.
 */
class EventViewModel : ViewModel() {

    private val loadingChannel = MutableSharedFlow<LoadBean>(extraBufferCapacity = 16)
    val loadingFlow: SharedFlow<LoadBean> = loadingChannel

    private val toastChannel = MutableSharedFlow<String?>(extraBufferCapacity = 16)
    val toastFlow: SharedFlow<String?> = toastChannel

    fun showLoading(message: String?) {
        loadingChannel.tryEmit(LoadBean(true, message ?: ""))
    }

    fun dismissLoading(message: String?) {
        loadingChannel.tryEmit(LoadBean(false, message ?: ""))
    }

    fun showToast(message: String?) {
        toastChannel.tryEmit(message)
    }
}
