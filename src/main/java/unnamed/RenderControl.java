/*
 * Controls shared by the live and playback renderers, on top of the GLTextureView frame callbacks.
 */
package unnamed;

import eu.dallevo.android.lib.GLTextureView;

public interface RenderControl extends GLTextureView.FrameCallback {
    void stop();

    void setChannel(int streamType, boolean mainStream, Integer handle);

    void saveCapture(String path, String filename);

    void setAudio(boolean enable);

    void togglePause();
}
