/*
 * Bridges an Android drawing surface and touch input to a native render view that is addressed by
 * nativePtr. The constructor builds the native object and registers a listener on the system; each
 * onProgress count is stored as inputState and also drives native create and destroy. Surface and
 * size calls pass straight through to native code. onTouchEvent tracks the pointers whose
 * touch-down was forwarded and sends down, move, up and cancel to native code as action codes 0 to
 * 3 via postTouchEvent. A finish-drawing notice from native code reaches the Java callback only
 * when one is set.
 */
package com.syvonix.lib.game.jni;

import android.view.MotionEvent;
import android.view.Surface;

import com.syvonix.lib.game.GameEngine.ProgressListener;

import java.util.HashSet;
import java.util.Set;

public final class RenderViewJNI {
    /**
     * When no callback is set, the notice is dropped. setRenderCallback also tells native code
     * whether to report at all.
     */
    @InvokeByNative
    private void _onFinishDrawing(long requestId) {
        if (drawCallback == null) {
            return;
        }
        drawCallback.onFinishDrawing(requestId);
    }

    /**
     * Handle returned by nativeConstruct and passed to every instance-level native call. finalize
     * sets it to 0 after the native object is destructed.
     */
    private long nativePtr;

    public RenderViewJNI(GameSystemJNI system) {
        nativePtr = nativeConstruct(system.getNativePtr());

        ProgressListener l = new ProgressListener() {

            @Override
            public void onProgress(int index, int count) {
                // inputState takes the count on every report, before any branching, so the touch
                // code sees state 3 exactly when the latest count was 3.
                inputState = count;
                // Index 0 with count 1 creates the native view, and count 0 destroys it. Any other
                // pair only updates inputState.
                if (index == 0 && count == 1) {
                    nativeCreate(nativePtr);
                } else if (count == 0) {
                    nativeDestroy(nativePtr);
                }
            }

            @Override
            public void onProgressFailure(int index, int count, Throwable err) {

            }

            @Override
            public void onComplete(int index, int count) {

            }
        };
        system.addStateListener(l);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The native object is released only when the garbage collector finalizes this instance.
        // The pointer is cleared afterwards so it is not reused.
        nativeDestruct(nativePtr);
        nativePtr = 0;
    }

    private native long nativeConstruct(long systemPtr);
    private native void nativeCreate(long renderViewPtr);
    private native void nativeDestroy(long renderViewPtr);
    private native void nativeDestruct(long renderViewPtr);
    private native void nativeSurfaceCreated(long renderViewPtr, Surface surface, int displayWidth, int displayHeight, int colorSpace, int pixelFormat);
    private native void nativeSurfaceDestroy(long renderViewPtr);
    private native void nativeSurfaceChange(long renderViewPtr, Surface surface, int displayWidth, int displayHeight, int samplesPerPixel, int visualId, int ndChange);
    private native void nativeInitSize(long renderViewPtr, int width, int height, int left, int top);
    private native void nativeRegisterRenderCallback(long renderViewPtr, boolean enabled);

    private static native void NativeInit();
    private static native void NativePostTouchEvent(long renderViewPtr, int touchAction, int pointerCount, int[] touchIds, float[] touchPositions, int[] changedIds);

    public interface FinishDrawingCallback {
        void onFinishDrawing(long requestId);
    }

    private FinishDrawingCallback drawCallback;
    // Last state reported by the engine; new touches are only forwarded in state 3.
    private int inputState = 0;
    /**
     * Ids of pointers whose down event was forwarded. Move, up and cancel events are forwarded
     * only if they involve at least one id in this set.
     */
    private final Set<Integer> activePointers = new HashSet<>();

    static {
        NativeInit();
    }

    public void createSurface(Surface surface, int displayWidth, int displayHeight, int colorSpace, int pixelFormat) {
        nativeSurfaceCreated(nativePtr, surface, displayWidth, displayHeight, colorSpace, pixelFormat);
    }

    public void changeSurface(Surface surface, int displayWidth, int displayHeight, int samplesPerPixel, int visualId, int ndChange) {
        nativeSurfaceChange(nativePtr, surface, displayWidth, displayHeight, samplesPerPixel, visualId, ndChange);
    }

    public void destroySurface() {
        nativeSurfaceDestroy(nativePtr);
    }

    public void initSize(int width, int height, int left, int top) {
        nativeInitSize(nativePtr, width, height, left, top);
    }

    public void setRenderCallback(FinishDrawingCallback callback) {
        drawCallback = callback;
        nativeRegisterRenderCallback(nativePtr, callback != null);
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A touch-down is forwarded only in state 3. It lists just the new pointer as
                // changed, while the positions of all pointers are still sent. Recording the id
                // lets the later events for it pass the activePointers checks.
                if (inputState == 3) {
                    int total = event.getPointerCount();
                    int actionIndex = event.getActionIndex();
                    int[] changedIds = new int[1];
                    int id = event.getPointerId(actionIndex);
                    activePointers.add(id);
                    changedIds[0] = id;
                    postTouchEvent(event, 0, total, changedIds);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!activePointers.isEmpty()) {
                    int total = event.getPointerCount();
                    Set<Integer> foundIds = new HashSet<>();
                    for (int i = 0; i < total; i++) {
                        foundIds.add(event.getPointerId(i));
                    }
                    // This keeps only the pointers in the event that are also tracked. If none are
                    // tracked, nothing is sent.
                    foundIds.retainAll(activePointers);
                    if (!foundIds.isEmpty()) {
                        int[] changes = new int[total];
                        int size = 0;
                        int history = event.getHistorySize();
                        // A pointer counts as changed when its current x or y differs from any of
                        // its historical samples. For example, history x values of 10 and 10 with
                        // a current x of 12 add that pointer's id. With no history, size stays 0
                        // and an empty changed list is sent.
                        if (history > 0) {
                            for (int i = 0; i < total; i++) {
                                float x = event.getX(i);
                                float y = event.getY(i);
                                for (int h = 0; h < history; h++) {
                                    if (x != event.getHistoricalX(i, h) || y != event.getHistoricalY(i, h)) {
                                        changes[size] = event.getPointerId(i);
                                        size++;
                                        break;
                                    }
                                }
                            }
                        }
                        int[] changedIds = new int[size];
                        System.arraycopy(changes, 0, changedIds, 0, size);
                        // If the state has left 3 while pointers are still down, the move is sent
                        // as a cancel (3) instead, and those pointers stop being tracked.
                        if (inputState == 3) {
                            postTouchEvent(event, 2, total, changedIds);
                        } else {
                            postTouchEvent(event, 3, total, changedIds);
                            activePointers.removeAll(foundIds);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (!activePointers.isEmpty()) {
                    int actionIndex = event.getActionIndex();
                    Set<Integer> foundIds = new HashSet<>();
                    // Only the lifted pointer is considered. It is reported as an up (1) in state
                    // 3 and as a cancel (3) otherwise, and in both cases it is then untracked.
                    foundIds.add(event.getPointerId(actionIndex));
                    foundIds.retainAll(activePointers);
                    if (!foundIds.isEmpty()) {
                        int total = event.getPointerCount();
                        int[] changes = new int[] { event.getPointerId(actionIndex) };
                        if (inputState == 3) {
                            postTouchEvent(event, 1, total, changes);
                        } else {
                            postTouchEvent(event, 3, total, changes);
                        }
                        activePointers.removeAll(foundIds);
                    }
                }
            break;
            case MotionEvent.ACTION_CANCEL:
                if (!activePointers.isEmpty()) {
                    int total = event.getPointerCount();
                    Set<Integer> foundIds = new HashSet<>();
                    for (int i = 0; i < total; i++) {
                        foundIds.add(event.getPointerId(i));
                    }
                    foundIds.retainAll(activePointers);
                    if (!foundIds.isEmpty()) {
                        // A cancel reports every pointer in the event as changed, not only the
                        // tracked ones.
                        int[] changes = new int[total];
                        for (int i = 0; i < total; i++) {
                            changes[i] = event.getPointerId(i);
                        }
                        postTouchEvent(event, 3, total, changes);
                        activePointers.removeAll(foundIds);
                    }
                }
            break;
            default:
                // Actions that are not handled return false. Handled actions return true even when
                // nothing was forwarded.
                return false;
        }
        return true;
    }

    private void postTouchEvent(MotionEvent event, int action, int count, int[] changes) {
        int[] touchIds = new int[count];
        // Positions are grouped by axis: x values fill [0, count), y values fill [count, 2*count),
        // and pressures fill [2*count, 3*count). With count 2 the order is x0, x1, y0, y1, p0, p1.
        // Negative coordinates are clamped to 0.
        float[] touchPositions = new float[count * 3];
        for (int i = 0; i < count; i++) {
            touchIds[i] = event.getPointerId(i);
            touchPositions[i] = Math.max(0.0f, event.getX(i));
            touchPositions[count + i] = Math.max(0.0f, event.getY(i));
            touchPositions[count * 2 + i] = event.getPressure(i);
        }
        NativePostTouchEvent(nativePtr, action, count, touchIds, touchPositions, changes);
    }
}
