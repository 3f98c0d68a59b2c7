/*
 * Connects a MediaSource to a device driven through AVNetSDK and plays its video in
 * BasicGLTextureView views. doConnect logs in on a background thread and stores the login handle,
 * which isConnected tests for null and which the stream, PTZ and record-search calls pass to the
 * SDK, so those calls need a finished doConnect first. Live streams (startPlayback) and time-range
 * playback (startLive) each return an SDK handle to the caller through the callback, and the
 * caller later passes it back as the key. Each opened handle is kept in openHandles until
 * closeChannel or openChannel stops it. startLive keeps playbackCalendar updated from the SDK's
 * position events so that getPosition can report the current playback time.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryRecordInfo;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_MediaInfo;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_QueryRecordInfo;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.IAV_DataListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.param.RecordInfo;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IViewListener;

import eu.dallevo.android.myvizeo.corelibrary.util.ViewDetachedException;
import eu.dallevo.android.myvizeo.corelibrary.view.widget.BasicGLTextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class G2008Device extends MediaSource {

	/**
	 * Null means not connected. doConnect's worker thread sets it from AV_Login, and release
	 * clears it.
	 */
	protected AV_HANDLE loginHandle; // handle de login

	/**
	 * Created in initChannels, so initChannels must run before a stream is opened or the add calls
	 * fail. Handles are added and removed from background threads as well as the caller's thread.
	 */
	protected ArrayList<AV_HANDLE> openHandles; // handles de lecture ouverts
	/**
	 * Replaced by each startLive call. getPosition reads it, so it expects startLive to have run
	 * first.
	 */
	protected Calendar playbackCalendar = null;

	/**
	 * Calendar months run from 0 and AV_Time months from 1, so each direction shifts the month by
	 * one: Calendar MONTH 0 becomes nMonth 1, and back.
	 */
	static class TimeConverter {
		private static AV_Time toAvTime(Calendar cal) {
			// The last AV_Time field is passed as 0, so anything below a second is dropped when
			// converting.
			return new AV_Time(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND), 0);
		}

		private static Calendar toCalendar(AV_Time avTime) {
			// The resulting calendar is always in the time zone given by AppUtils.parisTimeZone(),
			// whatever zone the device reports in.
			Calendar cal = new GregorianCalendar(AppUtils.parisTimeZone());
			cal.set(avTime.nYear, avTime.nMonth - 1, avTime.nDay, avTime.nHour, avTime.nMinute, avTime.nSecond);
			return cal;
		}

		/**
		 * Writes into the given calendar in place and keeps its time zone, so every holder of that
		 * instance sees the new time. startLive relies on this for playbackCalendar.
		 */
		private static Calendar fillCalendar(Calendar cal, AV_Time avTime) {
			cal.set(avTime.nYear, avTime.nMonth - 1, avTime.nDay, avTime.nHour, avTime.nMinute, avTime.nSecond);
			return cal;
		}
	}

	public G2008Device(SiteConfig cfg) {
		super(cfg);
	}

	@Override
	public void initChannels() {
		// 16 is only the initial capacity, not a limit on open streams.
		openHandles = new ArrayList<>(16);
		channelNames = new SparseArray<>();
	}

	@Override
	public View createView(Context context, boolean transcoding, Object... params) {
		BasicGLTextureView btv = new BasicGLTextureView(context);
		btv.init(new IViewListener() {
			@Override
			public void onViewMessage(int arg0, SurfaceView arg1, int arg2) {
				AppUtils.logInfo("OnViewMessage arg0="+arg0);
			}
		});
		return btv;
	}

	@Override
	public void doConnect(Context context, final boolean useAlias, final BaseCallback<Object> callback) {
		// A second connect while a login handle exists is refused with an error and leaves the
		// current session untouched.
		if (isConnected()) {
			if (callback != null) {
				callback.onError("Déja connecté");
			}
			return;
		}

		// The SDK login input and output objects are created lazily on the first connect.
		if (config.getAvInLogin() == null) {
			config.prepareDevice(config); // prepare les objet avnet
		}

		// A null alias or host becomes an empty string before it reaches the SDK.
		config.getAvInLogin().strDevIP = (useAlias ? config.getAlias() : config.getHost());
		if (config.getAvInLogin().strDevIP == null) {
			config.getAvInLogin().strDevIP = "";
		}
		// The device port is taken from config.getModelCode().
		config.getAvInLogin().nDevPort = config.getModelCode();
		config.getAvInLogin().strUsername = config.getLogin();
		config.getAvInLogin().strPassword = config.getPassword();
		config.getAvInLogin().bReconnect = false;

		// The state is set before the thread starts, so callers see a connection in progress while
		// AV_Login blocks.
		connectionState = ConnectionState.CONNEXION_EN_COURS;

		// AV_Login blocks on the network, so it runs on a new thread. The callback is therefore
		// invoked on that worker thread, not on the calling thread.
		new Thread() {
			public void run() {
				loginHandle = AVNetSDK.AV_Login(config.getAvInLogin(), config.getAvOutLogin());
				AppUtils.logInfo("Nom: " + getConfig().getName() + " id_con: " + loginHandle + " Cam: " + config.getAvOutLogin().nChannelCount + " CamIP: "
						+ config.getAvOutLogin().nDigitalChnNum);

				// Both counts are read from the login output before success is checked, then reset
				// to 0 if AV_Login returned a null handle.
				portNumber = config.getAvOutLogin().nChannelCount;
				channelCount = config.getAvOutLogin().nDigitalChnNum;
				currentChannel = 0;

				if (!isConnected()) {
					logError();
					portNumber = 0;
					channelCount = 0;
					connectionState = ConnectionState.DECONNECTE;
				} else {
					// Channels are set up before the state becomes CONNECTE, so an observer of
					// CONNECTE finds them ready.
					setupChannels(context);
					connectionState = ConnectionState.CONNECTE;
				}

				// On success the callback receives the login handle itself.
				if (callback != null) {
					if (isConnected()) {
						callback.onData(loginHandle);
					} else {
						callback.onError("Echec de connexion");
					}
				}
			}
		}.start();
	}

	@Override
	public void startPlayback(Context context, final int channel, final StreamTier tier, final View view, final TypedCallback<Object> callback) {
		// A ViewDetachedException thrown by the callback is swallowed here and below, so a
		// detached view never stops the method.
		if (!isConnected()) {
			try {
				if (callback != null) {
					callback.onError("Non connecté");
				}
			} catch (ViewDetachedException ignored) {
			}
			return;
		}

		new Thread() {
			public void run() {
				AV_IN_RealPlay realPlay = new AV_IN_RealPlay();
				// Channels are numbered from 1 by callers and from 0 by the SDK: channel 1 becomes
				// nChannelID 0.
				realPlay.nChannelID = channel - 1;
				realPlay.objUserParam = null;
				// The view must be the BasicGLTextureView built by createView, or the cast throws
				// on the worker thread.
				realPlay.playView = (BasicGLTextureView) view;
				// PRINCIPAL maps to nSubType 0, while SECONDAIRE and TERTIAIRE both map to 1. Any
				// other tier leaves nSubType as the new object holds it.
				switch (tier) {
					case PRINCIPAL:
						realPlay.nSubType = 0;
						break;
					case SECONDAIRE:
					case TERTIAIRE:
						realPlay.nSubType = 1;
						break;
					default:
						break;
				}

				// The data and network listeners do nothing and return 0.
				realPlay.dataListener = new IAV_DataListener() {
					@Override
					public int onData(AV_HANDLE handle, byte[] data, int nDataType, int nLen, AV_MediaInfo mediaInfo, Object userParam) {
						return 0;
					}
				};
				realPlay.netWorkListener = new IAV_NetWorkListener() {
					@Override
					public int onConnectStatus(AV_HANDLE handle, boolean isConnected, AV_HANDLE handleResult, Object userParam) {
						return 0;
					}
				};
				realPlay.playerEventListener = new IAV_PlayerEventListener() {

					@Override
					public void onRecordInfo(Object arg0, AV_Time arg1, AV_Time arg2, List<RecordInfo> arg3) {

					}

					@Override
					public int onPlayPos(AV_HANDLE arg0, AV_PlayPosInfo arg1, Object arg2) {
						return 0;
					}

					@Override
					public void onNotSupportedEncode(AV_HANDLE arg0) {
					}

					@Override
					public void onFrameRateChange(AV_HANDLE arg0, int arg1) {
					}

					@Override
					public void onFrameLost(AV_HANDLE arg0) {
					}

					@Override
					public void playBackFinish(AV_HANDLE arg0) {

					}

					// onResolutionChange is the only player event passed on. The caller learns
					// through onFinish that the stream has reported a frame size.
					@Override
					public void onResolutionChange(AV_HANDLE arg0, int arg1, int arg2) {
						try {
							if (callback != null) {

								callback.onFinish();

							}
						} catch (ViewDetachedException ignored) {
						}
					}

				};

				AV_OUT_RealPlay realPlayOut = new AV_OUT_RealPlay();
				// A null handle means the stream could not open. Otherwise the handle is kept and
				// handed to the caller as the key for closeChannel and setMuted.
				AV_HANDLE openHandle = AVNetSDK.AV_RealPlay(loginHandle, realPlay, realPlayOut);
				if (openHandle == null) {
					logError();
					try {
						if (callback != null) {
							callback.onError("Lecture impossible");
						}
					} catch (ViewDetachedException ignored) {
					}
				} else {
					openHandles.add(openHandle);

					try {
						if (callback != null) {
							callback.onData(openHandle);
						}
					} catch (ViewDetachedException ignored) {
					}
				}
			}
		}.start();
	}

	@Override
	public boolean closeChannel(Context context, Object key) {
		AppUtils.logInfo("je vais stoper du G2008 !!!");

		// This branch only logs which thread the call came from.
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			AppUtils.logInfo("je suis dans le thread principale");
		} else {
			AppUtils.logInfo("je suis dans le thread parralle ");
		}

		// The key must be the AV_HANDLE that startPlayback delivered through onData.
		final AV_HANDLE handle = (AV_HANDLE) key;

		new Thread() {
			public void run() {
				AppUtils.logInfo("je cree un thread parallele pour le stop");
				if (AVNetSDK.AV_StopRealPlay(handle)) {
					openHandles.remove(handle);
					AppUtils.logInfo("stop real play OK");

				} else {
					AppUtils.logError("stop erreur");
					logError();
				}

				AppUtils.logInfo("fin du thread parallele");

			}
		}.start();
		return true;
	}

	@Override
	public void startLive(Context context, Event2 event, StreamTier tier, View view, final TypedCallback<Object> callback) {
		if (!isConnected()) {
			try {
				if (callback != null) {
					callback.onError("Non connecté");
				}
			} catch (ViewDetachedException ignored) {
			}
			return;
		}

		playbackCalendar = new GregorianCalendar(AppUtils.parisTimeZone());
		AV_IN_PlayBackByTime param = new AV_IN_PlayBackByTime();
		param.stuStartTime = TimeConverter.toAvTime(event.getDateDebut());
		param.stuEndTime = TimeConverter.toAvTime(event.getDateFin());
		param.playView = (BasicGLTextureView) view;
		// Event numbers start at 1, so event 3 plays SDK channel 2.
		param.nChannelID = event.getNumber() - 1;
		param.playerEventListener = new IAV_PlayerEventListener() {
			@Override
			public void onResolutionChange(AV_HANDLE handle, int width, int height) {
				try {
					if (callback != null) {
						callback.onFinish();
					}
				} catch (ViewDetachedException ignored) {
				}
			}

			@Override
			public int onPlayPos(AV_HANDLE handle, AV_PlayPosInfo posInfo, Object userParam) {
				// Updates playbackCalendar in place with each reported position, so getPosition
				// follows the playback.
				TimeConverter.fillCalendar(playbackCalendar, posInfo.curTime);
				return 0;
			}

			@Override
			public void onRecordInfo(Object infoList, AV_Time curTime, AV_Time stuAlarmTime, List<RecordInfo> recordList) {
			}

			@Override
			public void playBackFinish(AV_HANDLE handle) {
			}

			@Override
			public void onNotSupportedEncode(AV_HANDLE handle) {
			}

			@Override
			public void onFrameRateChange(AV_HANDLE handle, int frameRate) {
			}

			@Override
			public void onFrameLost(AV_HANDLE handle) {
			}
		};
		AV_OUT_PlayBackByTime output = new AV_OUT_PlayBackByTime();
		AV_HANDLE handle = AVNetSDK.AV_PlayBackByTime(loginHandle, param, output);
		if (handle == null) {
			logError();
			try {
				if (callback != null) {
					callback.onError("Lecture impossible");
				}
			} catch (ViewDetachedException ignored) {
			}
		} else {
			// Seeds the calendar with the requested start time, so getPosition has a value before
			// the first onPlayPos arrives.
			TimeConverter.fillCalendar(playbackCalendar, param.stuStartTime);
			openHandles.add(handle);
			try {
				if (callback != null) {
					callback.onData(handle);
				}
			} catch (ViewDetachedException ignored) {
			}
		}
	}

	@Override
	public long getPosition(Object key) {
		// The key is ignored. A single calendar is shared, so the result always reflects the most
		// recent startLive.
		return playbackCalendar.getTimeInMillis();
	}

	@Override
	public boolean openChannel(Context context, Object key) {
		AV_HANDLE handle = (AV_HANDLE) key;
		AVNetSDK.AV_StopPlayBack(handle);
		openHandles.remove(handle);
		return true;
	}

	@Override
	public void startChannel(Context context, int channel, CompassDirection direction, boolean stop, int deltaX) {
		// Clamps the speed into 0..8: a deltaX of 12 becomes 8, and a deltaX of -3 becomes 0 and
		// forces a stop.
		if (deltaX > 8) {
			deltaX = 8;
		} else if (deltaX <= 0) {
			deltaX = 0;
			stop = true;
		}
		// After the clamp this holds for every input, so a PTZ command is always sent.
		if (deltaX > 0 || stop) {
			AV_IN_PTZ avIn = new AV_IN_PTZ();
			avIn.nChannelID = channel - 1;
			// The same clamped value is used as both parameters.
			avIn.nParam1 = deltaX;
			avIn.nParam2 = deltaX;
			// direction.altId is narrowed to a byte for the SDK command type.
			avIn.nType = (byte) direction.altId;
			avIn.bStop = stop;
			AV_OUT_PTZ avOut = new AV_OUT_PTZ();
			boolean ptzOK = AVNetSDK.AV_ControlPTZ(loginHandle, avIn, avOut);
			AppUtils.logInfo("PTZ ok ?:" + ptzOK);
		}
	}

	@Override
	public void release() {
		AppUtils.logInfo(getConfig().getName() + " déconnexion...");
		if (loginHandle != null) {

			AVNetSDK.AV_Logout(loginHandle);

			loginHandle = null;
			channelNames.clear();
		}

		connectionState = ConnectionState.DECONNECTE;
		modelName = null;
		serialNumber = null;
		firmwareVersion = null;
		macAddress = null;
	}

	@Override
	public Generation getType() {
		return Generation.G2008;
	}

	public boolean isConnected() {
		return loginHandle != null;
	}

	@Override
	public synchronized void takeSnapshot(final Context context, Object key, int index, View view, final BitmapCallback<String> callback) {
		BasicGLTextureView btv = (BasicGLTextureView) view;
		Bitmap bmp = btv.getBitmap();

		File vignettesDir = FileUtils.getSubDir(context, FileUtils.getAppFilesDir(context, false), "vignettes/" + config.getDbId(), false);
		final String filename = index + ".jpg";

		if (bmp != null) {
			FileUtils.saveBitmapAsync(context.getApplicationContext(), vignettesDir, false, bmp, filename, reportSaved(context, callback));
		} else {
			callback.onError(context.getString(R.string.erreur));

		}

	}

	@Override
	public void captureSnapshot(final Context context, Object key, View view, final BitmapCallback<String> callback) {
		BasicGLTextureView btv = (BasicGLTextureView) view;
		Bitmap bmp = btv.getBitmap();

		File vignettesDir = FileUtils.getSubDir(context, FileUtils.getExternalDir(context, "CamViewer", false), "CamViewer-Captures", false);
		final String filename = buildFileName("");

		if (bmp != null) {
			FileUtils.saveBitmapAsync(context.getApplicationContext(), vignettesDir, false, bmp, filename, reportSaved(context, callback));
		} else {
			callback.onError(context.getString(R.string.erreur));
		}

	}

	@Override
	public void requestThumbnail(final Context context, Object key, View view, final BitmapCallback<String> callback) {
		BasicGLTextureView btv = (BasicGLTextureView) view;
		Bitmap bmp = btv.getBitmap();

		File vignettesDir = FileUtils.getSubDir(context, FileUtils.getExternalDir(context, "CamViewer", false), "CamViewer-Captures", false);
		final String filename = buildFileName("");


		if (bmp != null) {

			FileUtils.saveBitmapAsync(context.getApplicationContext(), vignettesDir, false, bmp, filename, reportSaved(context, callback));
		} else {
			callback.onError(context.getString(R.string.erreur));

		}

	}

	@Override
	public void setAudio(Context context, int channel, Object key, boolean audio) {
	}

	@Override
	public void setResolution(Context context, int channel, int f) {
		AV_IN_PTZ avIn = new AV_IN_PTZ();
		avIn.nChannelID = channel - 1;
		avIn.nParam2 = f;
		avIn.nType = (byte) 17;
		avIn.bStop = false;
		AV_OUT_PTZ avOut = new AV_OUT_PTZ();
		boolean ptzOK = AVNetSDK.AV_ControlPTZ(loginHandle, avIn, avOut);
		AppUtils.logInfo("ptzOK " + ptzOK);
	}

	@Override
	public void setZoom(Context context, int channel, int deltaZoom) {
		AV_IN_PTZ avIn = new AV_IN_PTZ();
		avIn.nChannelID = channel - 1;
		avIn.nParam2 = deltaZoom;
		avIn.nType = (byte) 16;
		avIn.bStop = false;
		AV_OUT_PTZ avOut = new AV_OUT_PTZ();
		boolean ptzOK = AVNetSDK.AV_ControlPTZ(loginHandle, avIn, avOut);
		AppUtils.logInfo("ptzOK " + ptzOK);
	}

	@Override
	public void setMuted(Context context, Object key, boolean mute) {
		if (mute) {
			if (!muted) {
				boolean res = AVNetSDK.AV_OpenAudio((AV_HANDLE) key);
				AppUtils.logInfo("Open audio reussie " + res);
				muted = true;
			}
		} else {
			if (muted) {
				AVNetSDK.AV_CloseAudio((AV_HANDLE) key);
			}
			muted = false;
		}
	}

	@Override
	public void setAudioEnabled(Context context, Object key, boolean talking) {
		if (talking) {
			if (!recording) {
				recording = true;
				new Thread() {
					@Override
					public void run() {

						SparseArray<AudioRecord> array = AppUtils.initAudioRecord();
						if (array == null) {
							return;
						}

						// The first entry's key is the buffer length in samples and its value is
						// the recorder.
						int sampleBuffer = array.keyAt(0);
						AudioRecord record = array.valueAt(0);
						record.startRecording();

						IVoiceIntercomListener listener = new IVoiceIntercomListener() {
							@Override
							public void onVoiceData(byte[] voiceData, int len, int dbByteShort) {
								AppUtils.logInfo("onVoiceData ");
							}
						};
						AVPlaySDK.openAudioRecord(listener, AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_8000, AVPlaySDK.BIT_PERSAMPLE.BIT_PERSAMPLE_16, AVPlaySDK.CHANNEL.CHANNEL_MONO,
								AVPlaySDK.AUDIO_ENC_TYPE.AET_G711U);

						IPlayHandle ph = AVPlaySDK.openStream(null, 0, 500, true, null);

						// enc has the same length as sampleData, one encoded byte per 16-bit
						// sample.
						short[] sampleData = new short[sampleBuffer];
						byte[] enc = new byte[sampleBuffer];
						// Loops until another call sets recording to false; each read blocks until
						// a buffer of samples is captured.
						while (recording) {
							record.read(sampleData, 0, sampleBuffer);
							PcmEncoder.encode(sampleData, sampleBuffer, enc, 0);
							AVPlaySDK.inputData(ph, enc, 0, sampleBuffer);
						}

						// The recorder and stream are released only after the loop ends.
						record.stop();
						record.release();
						AVPlaySDK.closeStream(ph);
					}
				}.start();
			}
		} else {
			recording = talking;
		}
	}

	public void logError() {
		// Logs the SDK's last error code after a failed call.
		AppUtils.logError("G2008 erreur : " + AVNetSDK.AV_GetLastError());
	}

	@Override
	public void searchRecords(final Context context, final int pChannel, final Calendar from, final Calendar to, final ExtendedCallback<Void> callback) {

		final int channel = pChannel - 1;
		AppUtils.logInfo("rechercherFichier numCanal = " + channel);

		new AsyncTask<Void, Event2, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				AV_IN_QueryRecordInfo in = new AV_IN_QueryRecordInfo();
				in.nChannelID = channel;
				// The query always uses record type 0 and sub-type 0.
				in.nRecordType = 0;
				in.nSubType = 0;
				in.stuStartTime = TimeConverter.toAvTime(from);
				in.stuEndTime = TimeConverter.toAvTime(to);
				AV_OUT_QueryRecordInfo out = new AV_OUT_QueryRecordInfo();
				if (!AVNetSDK.AV_GetPlayBackRecordList(loginHandle, in, out)) {
					logError();
					callback.onError(context.getString(R.string.msg_erreur_recherche));
					return null;
				}
				List<RecordFileInfo> list = out.recordFileList;

				callback.onData(null);
				for (RecordFileInfo r : list) {
					// Events keep the caller's 1-based pChannel, and their times become calendars
					// in the Paris zone.
					Event2 mde = new Event2(TimeConverter.toCalendar(r.startTime), TimeConverter.toCalendar(r.endTime), r.nFileSize, G2008Device.this,
							pChannel, RecordMode.NORMAL);

					publishProgress(mde);
				}
				return list.size();
			}

			@Override
			protected void onProgressUpdate(Event2... values) {
				if (values == null || values.length <= 0 || values[0] == null) {
					return;
				}
				Event2 mde = values[0];
				callback.onDeviceInfo(mde);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A null result means the query failed, so it is reported as 0 records.
				if (result == null) {
					result = 0;
				}

				callback.onIntResult(result);
			}
		}.execute();
	}

	@Override
	public void setRecording(Context context, int channel, boolean record) {

	}

	@Override
	public byte[] getImageData() {
		return null;
	}

	@Override
	public boolean hasPlaybackControl() {
		return true;
	}

	@Override
	public boolean isPlaying() {
		return true;
	}
}
