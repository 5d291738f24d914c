/*
 * Ties work to lifecycles: a block or an Rx subscription is ended when a lifecycle is destroyed,
 * and a view gets an owner that resumes while attached and is destroyed on detach.
 */
package com.games.yikegames.uitl

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.games.yikegames.R
import io.reactivex.disposables.Disposable

fun Disposable.disposeOnDestroy(lifecycle: Lifecycle?) {
    // A null lifecycle leaves the subscription undisposed.
    lifecycle?.doOnDestroy { dispose() }
}

// Lifecycle owner that follows the view's attach state, cached in a view tag.
val View.lifecycleOwner: LifecycleOwner
    get() {
        val key = R.id.tag_view_lifecycle_owner
        var owner = getTag(key) as? LifecycleOwner
        // Each attach span gets its own owner: detaching clears the tag, so the next read builds a
        // new one.
        if (owner == null) {
            owner = object : LifecycleOwner {
                private val registry = LifecycleRegistry(this)
                override val lifecycle: LifecycleRegistry get() = registry
            }
            setTag(key, owner)
            val registry = owner.lifecycle
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    registry.currentState = Lifecycle.State.CREATED
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                }
                override fun onViewDetachedFromWindow(v: View) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    // Moving to DESTROYED dispatches ON_DESTROY, so doOnDestroy blocks run; after
                    // this the registry cannot restart.
                    registry.currentState = Lifecycle.State.DESTROYED
                    setTag(key, null)
                    removeOnAttachStateChangeListener(this)
                }
            })
            // A view already attached when first read never gets the attach callback, so it is
            // resumed here.
            if (isAttachedToWindow) {
                registry.currentState = Lifecycle.State.CREATED
                registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            }
        }
        return owner
    }


fun Lifecycle.doOnDestroy(block: () -> Unit) {
    this.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            // The observer removes itself after running, so block runs at most once.
            if (event == Lifecycle.Event.ON_DESTROY) {
                block()
                this@doOnDestroy.removeObserver(this)
            }
        }
    })
}
