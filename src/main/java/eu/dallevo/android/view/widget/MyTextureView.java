/*
 * TextureView that also acts as its own SurfaceHolder, so code written against the holder API can
 * draw into it. getHolder returns the view itself. getSurface wraps the current SurfaceTexture in
 * a Surface and keeps it until that surface becomes invalid or the view's texture changes; the old
 * one is then released and a new one is built. Callback registration, fixed size, layout sizing
 * and type are ignored. isCreating stays true until a texture is available. A stream id, -1 until
 * set, is kept alongside.
 */
package eu.dallevo.android.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import unnamed.AppUtils;

@SuppressWarnings("deprecation")
public class MyTextureView extends TextureView implements SurfaceHolder {

    public MyTextureView(Context context) {
        super(context);
        // Marks the content as opaque, so the view is not blended with what lies beneath it.
        setOpaque(true);
    }

    /**
     * Registration is ignored, and this class never calls a Callback.
     */
    @Override
    public void addCallback(Callback callback) {
    }

    // Recreates the surface when it is missing, invalid or bound to another texture
    @Override
    public Surface getSurface() {
        // Without an available texture, the last surface is returned unchanged, which is null
        // before the first successful call.
        if (isAvailable()) {
            if (surface == null) {
                AppUtils.logInfoTagged("MyTextureView", "getSurfaceTexture(); nouvelle surface");
                surfaceTexture = getSurfaceTexture();
                surface = new Surface(surfaceTexture);
            } else {
                if (surface.isValid()) {
                    // A surface that is still valid is replaced only when the view now holds a
                    // different SurfaceTexture from the one it wraps.
                    if (surfaceTexture.equals(getSurfaceTexture()) == false) {
                        AppUtils.logInfoTagged("MyTextureView", "getSurfaceTexture(); surfacetexture different donc nouvelle surface");
                        // The old surface is released before the reference is overwritten, so its
                        // native resources are freed.
                        surface.release();
                        surfaceTexture = getSurfaceTexture();
                        surface = new Surface(surfaceTexture);
                    }
                } else {
                    AppUtils.logInfoTagged("MyTextureView", "getSurfaceTexture(); invalide donc nouvelle surface");
                    surface.release();
                    surfaceTexture = getSurfaceTexture();
                    surface = new Surface(surfaceTexture);
                }
            }
        } else {
            AppUtils.logInfoTagged("MyTextureView", "getSurfaceTexture() isAvailable = false");
        }
        return surface;
    }

    public SurfaceHolder getHolder() {
        return this;
    }

    @Override
    public Rect getSurfaceFrame() {
        // The frame is rebuilt from the current view size on each call, for example (0, 0, 1280,
        // 720) for a 1280×720 view.
        return new Rect(0, 0, getWidth(), getHeight());
    }

    public boolean isCreating() {
        return !super.isAvailable();
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setFormat(int format) {
        this.format = format;
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setType(int type) {
    }

    public int getStream_id() {
        return stream_id;
    }

    public void setStream_id(int stream_id) {
        this.stream_id = stream_id;
    }

    private int format = 3;
    /**
     * -1 means no stream has been assigned yet.
     */
    private int stream_id = -1;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
}
