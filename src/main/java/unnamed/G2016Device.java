/*
 * Supports devices whose video is shown through the veg MediaPlayer widget: createView returns a
 * MediaPlayer, and snapshots read frames back from such players. captureSnapshot finds players by
 * their Integer handle in mediaPlayers, while takeSnapshot reads straight from the view it is
 * given. sessionKeys is static, so its "dbId_channel" entries are shared by every instance, and
 * playerForgotten removes a channel's entry. Subclasses supply each player's configuration through
 * createPlayerConfig.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

public abstract class G2016Device extends MediaSource {

	protected int channelIndex;
	protected SparseArray<MediaPlayer> mediaPlayers;
	protected boolean audioEnabled;
	/**
	 * Static, so every G2016Device of every site shares this one set.
	 */
	protected static Set<String> sessionKeys = new HashSet<>();

	public G2016Device(SiteConfig cfg) {
		super(cfg);

		mediaPlayers = new SparseArray<>();
	}

	/**
	 * The channel's session key ("dbId_channel") leaves along with its closed player.
	 */
	@Override
	protected void playerForgotten(int channel) {
		// For dbId 7 and channel 2, the key removed is "7_2".
		sessionKeys.remove(config.getDbId() + "_" + channel);
	}

	@Override
	public void initChannels() {
		channelNames = new SparseArray<>();
		// Each channel setup starts with audio disabled.
		audioEnabled = false;
	}

	@Override
	public View createView(Context context, boolean transcoding, Object... params) {
		MediaPlayer player = new MediaPlayer(context, true);
		return player;
	}

	@Override
	public Generation getType() {
		return Generation.G2016;
	}

	@Override
	public void setZoom(Context context, int channel, int deltaZoom) {

	}

	@Override
	public void requestThumbnail(final Context context, Object key, View view, final BitmapCallback<String> callback) {
		// Thumbnails go through captureSnapshot, so they land in the same captures folder.
		captureSnapshot(context, key, view, callback);
	}

	@Override
	public void captureSnapshot(final Context context, Object key, View view, final BitmapCallback<String> callback) {
		// The key must be the Integer play handle; the unboxing happens outside the try below.
		int playHandle = (Integer) key;
		MediaPlayer mediaPlayer = mediaPlayers.get(playHandle);

		// If no player matches the key, the callback is never called.
		if (mediaPlayer != null) {
			try {
				Bitmap bitmap = mediaPlayer.getTextureView().getBitmap();

				File vignettesDir = FileUtils.getSubDir(context, FileUtils.getExternalDir(context, "CamViewer", false), "CamViewer-Captures", false);
				final String filename = buildFileName("");

				FileUtils.saveBitmapAsync(context.getApplicationContext(), vignettesDir, false, bitmap, filename, new ImageSaveCallback() {
					@Override
					public void onSaved(File file, Bitmap result) {
						if (file != null) {
							callback.onBitmap(file.getPath(), result);
						} else {
							// A save that yields no file is reported with an empty message.
							callback.onError("");
						}
					}
				});
			} catch (Exception e) {
				callback.onError(context.getString(R.string.erreur));
			}
		}
	}

	@Override
	public synchronized void takeSnapshot(final Context context, Object key, int index, View view, final BitmapCallback<String> callback) {
		MediaPlayer mediaPlayer = (MediaPlayer) view;
		if (mediaPlayer != null) {
			try {

				int w = mediaPlayer.getVideoWidth();
				int h = mediaPlayer.getVideoHeight();
				AppUtils.logInfo("w = " + w + "   h = " + h);

				int i = 0;

				// attend que la taille de la vidéo soit connue
				while (w == 0 && h == 0 && i <= 4) {
					AppUtils.logInfo("je recommence w = " + w + "   h = " + h);
					Thread.sleep(2000);
					w = mediaPlayer.getVideoWidth();
					h = mediaPlayer.getVideoHeight();
					i++;
				}

				// If the video size is still unknown, the view's own size is used instead.
				if (w == 0 && h == 0) {
					w = mediaPlayer.getWidth();
					h = mediaPlayer.getHeight();
					AppUtils.logInfo("bon ben  w = " + w + "   h = " + h);

				}

				MediaPlayer.VideoShot vs = mediaPlayer.getVideoShot(w, h);
				// ARGB_8888 uses 4 bytes per pixel, so the shot buffer must hold w*h*4 bytes;
				// 640x360 needs 921600. A shorter buffer throws, and the catch below reports it.
				Bitmap btmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				btmp.copyPixelsFromBuffer(vs.getData());

				File vignettesDir = FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes/" + config.getDbId(), false);
				// Stored as "<index>.jpg" under vignettes/<dbId>, the same layout G2008Device
				// uses.
				FileUtils.saveBitmapAsync(context, vignettesDir, false, btmp, index + ".jpg", reportSaved(context, callback));

			} catch (Exception e) {
				AppUtils.logException("Erreur capture", e);
				callback.onError(context.getString(R.string.erreur));
			}
		}

	}

	/**
	 * Builds one player's configuration from the device serial and the channel.
	 */
	protected abstract MediaPlayerConfig createPlayerConfig(String serial, int channel);

	/**
	 * Does nothing at this level.
	 */
	public void reset() {
	}
}
