/*
 * Hosts one GLTextureView whose renderer draws either a live stream or a recorded time range,
 * using the connection settings held in the fields. play and startPlayback stop and remove any
 * current view. They then wait while a removal posted by release is pending, and post creation of
 * a new view and renderer to the main thread. release stops the renderer and removes the view,
 * directly on the main thread or by posting; removePending marks a posted removal so later starts
 * wait for it. The other methods forward to the current renderer and do nothing when there is
 * none.
 */
package eu.dallevo.android.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.LiveRenderer;
import unnamed.PlayBackRenderer;
import unnamed.RenderControl;

public class SurfaceViewG2018 extends FrameLayout {
    public static  String logTag = "SurfaceViewG2018";
    /**
     * Only child this class adds, or null when no stream is shown. It is created and removed on
     * the main thread.
     */
    GLTextureView glView;

    String ip;
    int port;
    String user;
    String password;
    int channel;
    boolean subStream;
    private Date startTime;
    private Date endTime;

    FrameLayout.LayoutParams layoutParams;
    /**
     * Current LiveRenderer or PlayBackRenderer. It is replaced when a posted creation runs and set
     * to null by release.
     */
    RenderControl renderer;

    /**
     * Bound to the main looper, where views are created, added and removed.
     */
    private Handler mainHandler;
    /**
     * drapeau pour indiquer qu'une suppression de vue est en cours
     */
    private AtomicBoolean removePending = new AtomicBoolean(false);

    private long lastPlayTime = 0;
    /**
     * Passed to each new renderer and to setChannel.
     */
    Integer extraId;

    /**
     * Called with the handle reported by a renderer that hit an error.
     */
    public interface HandleReleaseListener{
        void onHandleRelease(int handle);
    }


    /**
     * Live-only constructor that leaves both playback times null.
     */
    public SurfaceViewG2018(Context context, String ip, int port, String user, String password, int channel, boolean subStream, Integer extraId) {
        this(context, ip, port, user, password, channel, subStream, extraId, null, null);

    }

    /**
     * Only stores settings; no stream starts until play or startPlayback.
     */
    public SurfaceViewG2018(Context context, String ip, int port, String user, String password, int channel, boolean subStream, Integer extraId, Date startPlaybackTime, Date endPlaybackTime) {
        super(context);
        this.extraId = extraId;
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
        this.channel = channel;
        this.subStream = subStream;

        this.startTime = startPlaybackTime;
        this.endTime = endPlaybackTime;

        init();
    }

    /**
     * The full-size layout params are reused for every new view.
     */
    public void init() {
        setBackgroundColor(Color.BLACK);
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Must run on the main thread. It always clears glView and removePending, even when glView was
     * already null, which ends the polling loops in play and startPlayback.
     */
    private Runnable removeViewTask = new Runnable() {
        @Override
        public void run() {
            if (glView != null) {
                removeView(glView);
                Log.i(logTag,"removeView");
            }
            glView = null;
            removePending.set(false);
        }
    };

    /**
     * Starts a live view. If a view exists and no removal is pending, its renderer is stopped and
     * the view is removed at once on the main thread. From another thread the removal is posted
     * without setting removePending.
     */
    public void play( HandleReleaseListener listener) {
        if (glView != null) {
            if (!removePending.get()) {
                Log.e(logTag, "lecture demandé mais ya déja une surfaceview");
                if (renderer!=null)
                    renderer.stop();
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    removeViewTask.run();
                } else {
                    mainHandler.post(removeViewTask);
                }
            }else{
                Log.e(logTag, "lecture demandé mais ya déja une surfaceview, mais la demande de suppression de la vue a été prise en compte, ya plus ka attendre");
            }


        }
        // Polls every 100 ms while a removal posted by release is still pending, so that the new
        // view is never added next to the old one. On the main thread the posted removal runs
        // before the creation posted below, so there is nothing to wait for.
        while (removePending.get() && !Looper.getMainLooper().equals(Looper.myLooper())) {
            Log.e(logTag, "j'attend 100ms");
            try {
                Thread.sleep(100);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
        // Creation is posted, so when this method returns, glView still holds null or the old
        // view. A view made by an earlier call still in the queue is replaced here.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context != null) {
                    if (glView != null) {
                        if (renderer != null)
                            renderer.stop();
                        removeViewTask.run();
                    }
                    glView = new GLTextureView(context);
                    glView.setEGLContextClientVersion(2);

                    // Built from the field values at the time this runnable runs, so a
                    // setCanalEtFlux made before then is used. onRenderError forwards the failing
                    // handle to the listener.
                    renderer = new LiveRenderer(SdkG2018.sdk, extraId, glView, context, ip, port, user, password, channel, subStream) {
                        @Override
                        public void onRenderError(int handle) {
                            listener.onHandleRelease(handle);
                        }
                    };
                    // Lets code that holds only the view reach its renderer.
                    glView.setTag(renderer);
                    glView.setRenderer(renderer);
                    glView.setRenderMode(0);

                    addView(glView, layoutParams);
                }
            }
        });
    }

    /**
     * Same sequence as play, but builds a PlayBackRenderer and stores the call time in
     * lastPlayTime.
     */
    public void startPlayback( HandleReleaseListener listener) {
        lastPlayTime = System.currentTimeMillis();
        if (glView != null) {
            if (!removePending.get()) {
                Log.e("PlayBackRender", "lecture demandé mais ya déja une surfaceview");

                if (renderer!=null)
                    renderer.stop();
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    removeViewTask.run();
                } else {
                    mainHandler.post(removeViewTask);
                }
            }else{
                Log.e("PlayBackRender", "lecture demandé mais ya déja une surfaceview, mais la demande de suppression de la vue a été prise en compte, ya plus ka attendre");
            }
        }
        while (removePending.get() && !Looper.getMainLooper().equals(Looper.myLooper())) {
            Log.e("PlayBackRender", "j'attend 200ms");
            try {
                Thread.sleep(100);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context != null) {
                    if (glView != null) {
                        if (renderer != null)
                            renderer.stop();
                        removeViewTask.run();
                    }
                    glView = new GLTextureView(context);
                    glView.setEGLContextClientVersion(2);

                    // startTime and endTime are read when this runs. With the short constructor
                    // they stay null unless setDateRelecture was called.
                    renderer = new PlayBackRenderer(SdkG2018.sdk, extraId, glView, context, ip, port, user, password, channel, subStream, startTime, endTime) {
                        @Override
                        public void onRenderError(int handle) {
                            listener.onHandleRelease(handle);
                        }
                    };
                    glView.setTag(renderer);
                    glView.setRenderer(renderer);
                    glView.setRenderMode(0);

                    addView(glView, layoutParams);
                }
            }
        });
    }

    /**
     * Toggles instead of setting, so a second call undoes the first.
     */
    public void pause(){
        if (renderer!=null) {
            renderer.togglePause();
        }
    }

    /**
     * Does nothing while glView is null. renderer is set to null at once, even when removal is
     * only posted, so the forwarding methods stop acting immediately.
     */
    public void release() {
        if (glView == null) return;

        if (renderer !=null)
            renderer.stop();
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            removeViewTask.run();
        } else {
            // Set before the post so the flag can't be left set by a task that already ran;
            // removeViewTask clears it.
            removePending.set(true);
            mainHandler.post(removeViewTask);
        }
        renderer = null;
    }


        /**
         * Passes the flag unchanged to setAudio.
         */
        public void setMute(boolean mute){
            if (renderer!=null) {
                renderer.setAudio(mute);
            }
        }


    /**
     * Stores the range for the next startPlayback and moves a running PlayBackRenderer to it. A
     * live renderer only leaves the values stored.
     */
    public void setDateRelecture(Calendar start, Calendar end) {
        startTime = start.getTime();
        endTime = end.getTime();

        if ( renderer instanceof PlayBackRenderer){
            ((PlayBackRenderer)  renderer).setRange(start,end);
        }
    }

    public int getNumCanal() {
        return channel;
    }

    public int getTypeFlux() {
        // The field holds the callers' main-stream flag: 0 (StreamTier.PRINCIPAL) for the main stream, 1 otherwise.
        return subStream ? 0 : 1;
    }

    /**
     * Stores channel, flag and extraId for the next renderer and switches the current one in
     * place; hd goes into subStream as given.
     */
    public void setCanalEtFlux(int numCanal, boolean hd,Integer extraId) {
        this.channel = numCanal;
        subStream = hd;
        this.extraId = extraId;
        if (renderer !=null)
            renderer.setChannel(numCanal, hd,extraId);
    }
    /**
     * Snapshot of the current view, or null when none is shown.
     */
    public Bitmap getBitmap(){
        if (glView!=null)
        return glView.getBitmap();
        return null;
    }

    /**
     * Has the current renderer save a capture into the given folder under the given file name.
     */
    public void setCredentials(String dossierSauvegardeCaptures, String nomFichierCapture) {
        if (renderer!=null)
            renderer.saveCapture(dossierSauvegardeCaptures,nomFichierCapture);
    }


    public GLTextureView getGlView() {
        return glView;
    }

    /**
     * Played time reported by a PlayBackRenderer; 0 when the stream is live or there is no
     * renderer.
     */
    public long getPositionRelecture() {
        if (renderer instanceof PlayBackRenderer)
        return ((PlayBackRenderer) renderer).getPlayedTime();
        return 0;
    }
}
