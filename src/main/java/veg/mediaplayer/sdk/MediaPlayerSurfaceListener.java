/*
 * Keeps the player's surface fields in step with a TextureView. When the texture arrives, it
 * records the size, wraps the texture in a Surface and wakes waiters. Resizes only update sizes,
 * and destruction pauses playback and resets the surface state.
 */
package veg.mediaplayer.sdk;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

class MediaPlayerSurfaceListener implements TextureView.SurfaceTextureListener {
    final MediaPlayer mediaPlayer;

    MediaPlayerSurfaceListener(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mediaPlayer.mWidth = width;
        mediaPlayer.mHeight = height;

        mediaPlayer.mSurfaceWidth = width;
        mediaPlayer.mSurfaceHeight = height;

        mediaPlayer.mIsSurfaceReady = true;

        mediaPlayer.mSurface = new Surface(surfaceTexture);
        // The Surface and ready flag are set, and one entry is taken off queueSurfaceCreate,
        // before waiters on waitSurfaceCreated are woken.
        mediaPlayer.queueSurfaceCreate.poll();
        mediaPlayer.waitSurfaceCreated.notify("Surface created notify.. ");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        mediaPlayer.mWidth = width;
        mediaPlayer.mHeight = height;

        mediaPlayer.mSurfaceWidth = width;
        mediaPlayer.mSurfaceHeight = height;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Playback is paused before mSurface is cleared.
        mediaPlayer.handlePause();
        mediaPlayer.mIsSurfaceReady = false;
        mediaPlayer.mSurface = null;
        mediaPlayer.mUseExternalSurface = false;
        mediaPlayer.mIsExternalSurfaceTexture = false;
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Not used
    }
}
