package cn.fenvolin.rpg.anheijianxia.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host stand-in (not part of the app): the phone's compositor for SurfaceViews. Each SurfaceView's holder
 * draws into a bitmap of the view's size, and {@link #show} makes the surface exist, as the window
 * manager does once the view is on screen.
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {
    private final CanvasHolder holder = new CanvasHolder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return this instanceof GL ? super.getHolder() : holder;
    }

    /** libGDX's GLSurfaceView: its surface is GameHost's part, so it keeps Robolectric's plain holder and GL thread stub. */
    @Implements(GLSurfaceView.class)
    public static class GL extends ShadowCanvasSurfaceView {
        @Implementation protected void onPause() { }
        @Implementation protected void onResume() { }
        /** The GL thread runs a queued event (libGDX's pause step) at once. */
        @Implementation protected void queueEvent(Runnable r) { r.run(); }
    }

    /** Creates the surface of every SurfaceView under {@code v}. */
    public static void show(android.view.View v) {
        for (SurfaceView s : surfaces(v, new ArrayList<SurfaceView>())) {
            ((CanvasHolder) s.getHolder()).create(Math.max(s.getWidth(), 1), Math.max(s.getHeight(), 1));
        }
    }

    /** Destroys the surface of every SurfaceView under {@code v}, as when its activity is stopped. */
    public static void hide(android.view.View v) {
        for (SurfaceView s : surfaces(v, new ArrayList<SurfaceView>())) ((CanvasHolder) s.getHolder()).destroy();
    }

    /** Paints the surface of every shown SurfaceView under {@code v} where its view stands in the window. */
    public static void paint(android.view.View v, Canvas canvas) {
        for (SurfaceView s : surfaces(v, new ArrayList<SurfaceView>())) {
            Bitmap surface = ((CanvasHolder) s.getHolder()).bitmap;
            int[] at = new int[2];
            s.getLocationInWindow(at);
            if (surface != null && s.isShown()) canvas.drawBitmap(surface, at[0], at[1], null);
        }
    }

    /** The SurfaceViews under {@code v} whose surfaces this compositor keeps. */
    private static List<SurfaceView> surfaces(android.view.View v, List<SurfaceView> found) {
        if (v instanceof SurfaceView && ((SurfaceView) v).getHolder() instanceof CanvasHolder) found.add((SurfaceView) v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) surfaces(g.getChildAt(i), found);
        }
        return found;
    }

    /** The app's earlier process has ended: every surface still shown is destroyed (their draw threads end). */
    public static void reset() {
        for (CanvasHolder h : new ArrayList<CanvasHolder>(LIVE)) h.destroy();
    }

    private static final List<CanvasHolder> LIVE = new ArrayList<CanvasHolder>();

    static final class CanvasHolder implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<Callback>();
        private Bitmap bitmap;

        void destroy() {
            if (bitmap == null) return;
            bitmap = null;
            LIVE.remove(this);
            for (Callback c : new ArrayList<Callback>(callbacks)) c.surfaceDestroyed(this);
        }

        void create(int w, int h) {
            if (bitmap != null) return;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            LIVE.add(this);
            for (Callback c : new ArrayList<Callback>(callbacks)) c.surfaceCreated(this);
            for (Callback c : new ArrayList<Callback>(callbacks)) c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
        }
        @Override public void addCallback(Callback c) { if (!callbacks.contains(c)) callbacks.add(c); }
        @Override public void removeCallback(Callback c) { callbacks.remove(c); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int w, int h) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean on) { }
        @Override public Canvas lockCanvas() { return bitmap == null ? null : new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
    }
}
