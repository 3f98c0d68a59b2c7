/*
 * Does all GL work on one dedicated thread per surface. The TextureView callbacks arrive on the UI
 * thread and only change flags inside RenderThread under its monitor, while that thread creates
 * EGL, draws outside the lock and releases EGL itself. The renderer and client version are read
 * when the thread starts, so they must be set before the surface becomes available. Destroying the
 * surface blocks the UI thread until that teardown has finished.
 */
package eu.dallevo.android.lib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * TextureView drawn by a GL render thread. Once the view's SurfaceTexture is available, the thread
 * makes an EGL context on it and calls the FrameCallback: created and changed first, then a frame
 * on each requestRender (render mode 0) or continuously (render mode 1), and destroyed when the
 * surface goes away.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public static String logTag = "GLTextureView";
    /**
     * This is the EGL attribute key that asks for an OpenGL ES major version when creating a
     * context. EGL10 has no constant for it, so it is declared here.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * This is the EGL renderable-type bit for OpenGL ES 2 configs. For version 1 the attribute
     * list below uses bit 1 instead.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * The renderer's side, called on the render thread with the context current.
     */
    public interface FrameCallback {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);
    }

    /**
     * Each render thread reads this once at its start, so a later setRenderer does not reach a
     * thread already running.
     */
    private FrameCallback renderer;
    /**
     * Read only during EGL setup, so a change reaches the next surface, not the current one.
     */
    private int clientVersion = 1;
    /**
     * Defaults to 1, continuous drawing. The render thread checks it every time around its loop,
     * so a change takes effect there.
     */
    private int renderMode = 1;
    /**
     * Set when the surface appears and cleared when it is destroyed. While it is null, render and
     * resize requests are dropped.
     */
    private RenderThread renderThread;

    public GLTextureView(Context context) {
        super(context);
        // The view listens to its own surface texture so the render thread follows the surface's
        // lifecycle.
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Takes effect only for render threads started after the call.
     */
    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    /**
     * Must be called before the surface becomes available; without a renderer no render thread is
     * started.
     */
    public void setRenderer(FrameCallback renderer) {
        this.renderer = renderer;
    }

    /**
     * 0 draws only on requestRender, 1 draws continuously.
     */
    public void setRenderMode(int mode) {
        renderMode = mode;
        // Wakes a waiting thread so that switching from 0 to 1 starts drawing at once instead of
        // after the next request.
        requestRender();
    }

    public void requestRender() {
        // Reads the field once so that a destroy clearing it between the check and the call cannot
        // cause a null dereference.
        RenderThread thread = renderThread;
        if (thread != null) thread.request(false);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // With no renderer the view stays blank, and requestRender does nothing because no thread
        // exists.
        if (renderer == null) return;
        renderThread = new RenderThread(surface, width, height);
        renderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        RenderThread thread = renderThread;
        // The new size reaches the renderer through onSurfaceChanged before the next frame is
        // drawn.
        if (thread != null) thread.resize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        RenderThread thread = renderThread;
        // Cleared before finish, so requests that arrive while the thread stops are dropped rather
        // than sent to a dying thread.
        renderThread = null;
        if (thread != null) thread.finish();
        // Returning true lets TextureView release the SurfaceTexture itself. The join in finish
        // has already stopped all drawing on it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Owns the EGL display, context and surface. The width, height and flag fields are shared with
     * the UI thread and guarded by this object's monitor.
     */
    private class RenderThread extends Thread {
        private final SurfaceTexture surfaceTexture;
        private int width;
        private int height;
        /**
         * Starts true so that the first frame is drawn even in mode 0 without any request.
         */
        private boolean dirty = true;
        /**
         * Set by resize and cleared once the new size has been passed to onSurfaceChanged.
         */
        private boolean sizeChanged = false;
        /**
         * Once true, the loop ends and teardown runs; it is also set when the wait is interrupted.
         */
        private boolean exit = false;

        RenderThread(SurfaceTexture surfaceTexture, int width, int height) {
            this.surfaceTexture = surfaceTexture;
            this.width = width;
            this.height = height;
            setName("GLTextureView");
        }

        synchronized void request(boolean resized) {
            dirty = true;
            // ORed rather than assigned, so a plain request that follows a resize before the
            // thread wakes cannot drop the pending size change.
            sizeChanged |= resized;
            notifyAll();
        }

        synchronized void resize(int width, int height) {
            this.width = width;
            this.height = height;
            // The monitor is reentrant, so calling the synchronized request here does not block.
            request(true);
        }

        /**
         * Ends the loop and waits until the renderer was told the surface is destroyed.
         */
        void finish() {
            synchronized (this) {
                exit = true;
                notifyAll();
            }
            // Skips the join when called on the render thread itself, which would otherwise wait
            // on its own end forever.
            if (Thread.currentThread() != this) {
                try {
                    join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller; the render thread may then still
                    // be tearing down.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            FrameCallback callback = renderer;
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            // eglInitialize needs a two-slot array for the major and minor version it reports.
            egl.eglInitialize(display, new int[2]);
            // Asks for 8 bits per RGBA channel, with the ES 2 renderable bit when the client
            // version is 2 or more and bit 1 otherwise.
            int[] attributes = {
                    EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, clientVersion >= 2 ? EGL_OPENGL_ES2_BIT : 1, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for at most one matching config. A false return or zero matches ends the thread
            // before any context exists, so the renderer gets no callbacks.
            if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
                Log.e(logTag, "no EGL config");
                egl.eglTerminate(display);
                return;
            }
            // The client version attribute makes the context match the version the config was
            // chosen for.
            EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
                    new int[]{EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE});
            EGLSurface surface = egl.eglCreateWindowSurface(display, configs[0], surfaceTexture, null);
            // If the surface fails or cannot be made current, the context and display are released
            // and the thread ends; the renderer never hears of it.
            if (surface == null || surface == EGL10.EGL_NO_SURFACE || !egl.eglMakeCurrent(display, surface, surface, context)) {
                Log.e(logTag, "EGL surface error " + egl.eglGetError());
                egl.eglDestroyContext(display, context);
                egl.eglTerminate(display);
                return;
            }
            GL10 gl = (GL10) context.getGL();
            // Called with the context current, before any size or frame callback.
            callback.onSurfaceCreated(gl, configs[0]);
            int w, h;
            // Takes the size under the lock and clears sizeChanged, because the call below already
            // reports it. A resize that happened before this point is therefore not reported
            // twice.
            synchronized (this) {
                w = width;
                h = height;
                sizeChanged = false;
            }
            callback.onSurfaceChanged(gl, w, h);
            while (true) {
                boolean resized;
                synchronized (this) {
                    // In mode 1 the condition is false at once, so frames are drawn back to back
                    // with no sleep. In mode 0 the thread sleeps until a request or finish.
                    while (!exit && !dirty && renderMode == 0) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt is treated as a request to stop, so teardown still
                            // runs.
                            exit = true;
                        }
                    }
                    // Leaves before drawing, so no frame is drawn after finish has been called.
                    if (exit) break;
                    // The state is copied under the lock, so the renderer callbacks below run
                    // without it and UI-thread requests never wait on a frame.
                    dirty = false;
                    resized = sizeChanged;
                    sizeChanged = false;
                    w = width;
                    h = height;
                }
                // A pending size change is reported before the frame that uses it.
                if (resized) callback.onSurfaceChanged(gl, w, h);
                callback.onDrawFrame(gl);
                // Presents the frame just drawn on the TextureView's surface.
                egl.eglSwapBuffers(display, surface);
            }
            // Runs while the context is still current, so the renderer can free its GL objects
            // before the surface, context and display are released.
            callback.onSurfaceDestroyed(gl);
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }
    }
}
