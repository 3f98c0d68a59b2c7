/*
 * Adapts a GL texture view to the player's IPlayView interface by forwarding each call to a
 * PlayerRenderer. init must succeed first, because every other method uses the renderer that init
 * creates and attaches. render either requests a redraw or, while rendering is disabled, drains
 * the pending frame instead.
 */
package eu.dallevo.android.myvizeo.corelibrary.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.mm.android.avplaysdk.AVErrorCenter;
import com.mm.android.avplaysdk.AVPlayer;
import com.mm.android.avplaysdk.IPlayView;
import com.mm.android.avplaysdk.IViewListener;

import eu.dallevo.android.lib.GLTextureView;

import unnamed.PlayerRenderer;

/**
 * An IPlayView backed by a PlayerRenderer. Every playback call is forwarded to the renderer
 * created in init.
 */
public class BasicGLTextureView extends GLTextureView implements IPlayView {
    private PlayerRenderer renderer = null;
    private boolean renderEnabled = true;

    public BasicGLTextureView(Context context) {
        super(context);
    }

    public BasicGLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the video texture renderer
     */
    public FrameCallback getRenderer() {
        return renderer;
    }

    @Override
    public boolean init(IViewListener listener) {
        // A null listener records error code -4 with AVErrorCenter and returns false without
        // creating a renderer.
        if (listener == null) {
            AVErrorCenter.put(-4);
            return false;
        }

        renderer = new PlayerRenderer();
        setRenderer(renderer);
        setRenderMode(0);
        renderer.setViewListener(listener);

        return true;
    }

    @Override
    public void render() {
        // When rendering is disabled, frames are consumed through drainFrame instead of a redraw
        // request.
        if (this.renderEnabled) {
            requestRender();
        } else {
            renderer.drainFrame();
        }
    }

    @Override
    public void setPlayer(AVPlayer player) {
        renderer.setPlayer(player);
    }

    @Override
    public boolean stop() {
        renderer.pauseAndWait();
        return true;
    }

    @Override
    public boolean snapPicture(String filePath, int quality) {
        return renderer.snapshot(filePath, quality);
    }

    @Override
    public void enableRender(boolean enable) {
        // The flag is stored here as well as in the renderer so that render can choose its path.
        this.renderEnabled = enable;
        renderer.setEnabled(enable);
    }

    @Override
    public boolean start() {
        renderer.resume();
        return true;
    }

    @Override
    public void uninit() {
        renderer.release();
    }
}
