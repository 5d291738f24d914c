/*
 * Observer that hands itself to disposeOnDestroy with the given lifecycle when constructed, then
 * drops every item, error and completion, leaving the work to upstream side-effect operators.
 */
package app.util

import androidx.lifecycle.Lifecycle
import com.games.yikegames.uitl.disposeOnDestroy
import io.reactivex.observers.DisposableObserver

open class LifecycleSubscriber(lifecycle: Lifecycle) : DisposableObserver<Any>() {
    init {
        disposeOnDestroy(lifecycle)
    }

    override fun onComplete() {

    }

    override fun onError(e: Throwable) {

    }

    override fun onNext(t: Any) = Unit

}
