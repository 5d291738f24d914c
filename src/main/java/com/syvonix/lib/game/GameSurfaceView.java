/*
 * Owns one RenderViewJNI built from the given GameSystemJNI and registers itself as its own
 * SurfaceHolder callback. Before each surface call it refreshes the view's on-screen origin, so
 * native code gets current coordinates together with the size. The first onSizeChanged performs
 * the initial sizing.
 */
package com.syvonix.lib.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syvonix.lib.game.jni.GameSystemJNI;
import com.syvonix.lib.game.jni.RenderViewJNI;

/**
 * 把Surface的生命周期、尺寸和触摸事件转发给RenderViewJNI
 */
public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private RenderViewJNI renderView;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int screenX = 0;
    private int screenY = 0;
    /**
     * Cleared on the first size change so initSize runs only once; later size changes only update
     * viewWidth and viewHeight.
     */
    private boolean needsInit = true;

    public GameSurfaceView(Context context, GameSystemJNI gameSystemJNI) {
        super(context);
        renderView = new RenderViewJNI(gameSystemJNI);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
    }

    void updateScreenLocation() {
        int[] position = new int[2];
        getLocationOnScreen(position);
        this.screenX = position[0];
        this.screenY = position[1];
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Skipped in the layout editor preview, where no native view is wanted.
        if (isInEditMode()) return;

        updateScreenLocation();

        viewWidth = w;
        viewHeight = h;

        if (needsInit) {
            needsInit = false;
            renderView.initSize(screenX, screenY, viewWidth, viewHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handling still runs, but its result is ignored; the native view decides whether
        // the event was consumed.
        super.onTouchEvent(event);
        return renderView.onTouchEvent(event);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        updateScreenLocation();
        Surface surface = holder.getSurface();
        // Uses the holder's width and height, not the stored view size.
        renderView.changeSurface(surface, format, screenX, screenY, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        updateScreenLocation();
        Surface surface = holder.getSurface();
        // Sends the stored view size, which is 0 by 0 if the surface arrives before the first
        // onSizeChanged.
        renderView.createSurface(surface, screenX, screenY, viewWidth, viewHeight);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        renderView.destroySurface();
    }

    public void setRenderCallback(RenderViewJNI.FinishDrawingCallback callback) {
        renderView.setRenderCallback(callback);
    }
}
