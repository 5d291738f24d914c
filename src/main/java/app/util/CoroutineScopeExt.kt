/*
 * Extensions that launch a block in a ViewModel's, activity's or fragment's own scope, so the
 * coroutine is cancelled when that owner is cleared or destroyed.
 */
package app.util

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 在不同生命周期组件中处理协程的扩展函数
 */

fun ViewModel.launchInViewModel(block: suspend CoroutineScope.() -> Unit) {
    viewModelScope.launch { block() }
}

fun AppCompatActivity.launchInActivity(block: suspend CoroutineScope.() -> Unit) {
    lifecycleScope.launch { block() }
}

fun Fragment.launchInFragment(block: suspend CoroutineScope.() -> Unit) {
    lifecycleScope.launch { block() }
}
