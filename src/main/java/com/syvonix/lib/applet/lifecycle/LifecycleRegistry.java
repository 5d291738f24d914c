/*
 * Tracks a single lifecycle state and fans each state-changing event out to registered observers.
 * handleLifecycleEvent moves to the event's target state and ignores events that would not change
 * it. For the others it calls the matching observer method on a snapshot of the list. ON_DESTROY
 * also drops every observer after notifying them.
 */
package com.syvonix.lib.applet.lifecycle;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class LifecycleRegistry extends Lifecycle {

    /**
     * Created lazily by the first addObserver; until then, events still update the state but
     * notify nobody.
     */
    private ArrayList<LifecycleObserver> observers = null;
    private Lifecycle.State state = Lifecycle.State.INITIALIZED;

    private void forEachWithCopy(OnForEach<LifecycleObserver> onForEach){
        // Iterating a copy lets an observer add or remove observers inside its own callback
        // without a ConcurrentModificationException on the live list.
        ArrayList<LifecycleObserver> copy = new ArrayList<>(observers);
        for (LifecycleObserver observer : copy) {
            onForEach.onEach(observer);
        }
    }

    @Override
    public void addObserver(@NonNull LifecycleObserver observer) {
        if (observers == null) observers = new ArrayList<>();
        observers.add(observer);
    }

    public void handleLifecycleEvent(@NonNull Lifecycle.Event event) {
        Lifecycle.State next = event.getTargetState();
        // Two consecutive events with the same target state notify observers only once.
        if (state == next) return;
        state = next;
        if (observers == null) return;
        switch (event) {
            case ON_CREATE:
                forEachWithCopy(LifecycleObserver::onCreate);
                break;
            case ON_START:
                forEachWithCopy(LifecycleObserver::onStart);
                break;
            case ON_RESUME:
                forEachWithCopy(LifecycleObserver::onResume);
                break;
            case ON_PAUSE:
                forEachWithCopy(LifecycleObserver::onPause);
                break;
            case ON_STOP:
                forEachWithCopy(LifecycleObserver::onStop);
                break;
            case ON_DESTROY:
                forEachWithCopy(LifecycleObserver::onDestroy);
                observers.clear();
                break;
            default:
                break;
        }
    }

    @Override
    public void removeObserver(@NonNull LifecycleObserver observer) {
        if (observers != null) observers.remove(observer);
    }

    @NonNull
    @Override
    public State getCurrentState() {
        return state;
    }

    private interface OnForEach<T>{
        void onEach(T param);
    }
}
