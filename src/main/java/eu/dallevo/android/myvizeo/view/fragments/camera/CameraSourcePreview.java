package eu.dallevo.android.myvizeo.view.fragments.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.Toast;

import eu.dallevo.android.myvizeo.R;
import eu.dallevo.android.myvizeo.corelibrary.view.widget.AutoFitSurfaceView;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

import unnamed.AppUtils;

/**
 * Cette class étend le ViewGroup existant en lui ajoutant la surfaceView requise par la famille
 * d'API Mobile qui sont utilisées pour récupérer les objets (FaceDetector, BarcodeDetector...)
 */
public class CameraSourcePreview extends FrameLayout {
    /**
     * The camera starts only once both flags are true. Whichever comes last (start(),
     * surfaceCreated or a layout pass) triggers it through startIfReady.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private AutoFitSurfaceView surfaceView;
    private CameraSource cameraSource;
    private Context context;
    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        startRequested = false;
        surfaceAvailable = false;
        // The surface view is created here and is the only child added. Its ratio is 3:4 in
        // portrait and 4:3 in landscape until the camera preview size is known.
        surfaceView = new AutoFitSurfaceView(context);
        surfaceView.setZOrderOnTop(false);
        surfaceView.setZOrderMediaOverlay(false);
        if (isPortraitMode()) {
            surfaceView.setAspectRatio(3.0f, 4.0f);
            surfaceView.getHolder().addCallback(new SurfaceHolderCallback());
            // ****************************************************************
            // On recentre la surfaceView dans le frameLayout : attention à mettre un gravity dans le layout
            // ****************************************************************
            FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            par.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            addView(surfaceView, par);
        } else {
            surfaceView.setAspectRatio(4.0f, 3.0f);
            surfaceView.getHolder().addCallback(new SurfaceHolderCallback());
            // ****************************************************************
            // On recentre la surfaceView dans le frameLayout : attention à mettre un gravity dans le layout
            // ****************************************************************
            FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            par.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            addView(surfaceView, par);
        }
    }

    /**
     * Demarrage de la cameraSource si elle existe. Si cameraSource est nulle on stoppe
     * la cameraSource courante.
     * @param cameraSource : la cameraSource à démarrer
     * @throws IOException : si le démarrage de la camera échoue
     */
    public void start(CameraSource cameraSource) throws IOException {
        // stop() runs before the field is overwritten, so it acts on the previous source. That
        // source is not released here.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    /**
     * Arret de la cameraSource
     */
    public void stop() {
        // The reference is kept, so start and release still work afterwards.
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /**
     * Libere les ressources de la cameraSource ainsi que les ressources associées
     */
    public void release() {
        if (cameraSource != null) {
            try {
                cameraSource.release();
            } catch (Exception e) {
                AppUtils.logError("Erreur release camera");
            }
            // The field is cleared even when release throws, so a source is never released twice.
            cameraSource = null;
        }
    }

    /**
     * (Re)Démarre la cameraSource si elle est prête. Cela peut arriver lors du re-layout ou quand
     * la surfaceView détecte une nouvelle surface de vue
     * @throws IOException : si le démarrage de la camera échoue
     */
    private void startIfReady() throws IOException {
        // startRequested is cleared only after start returns. If start throws, the flag stays set
        // and the next layout pass or surfaceCreated tries again.
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
        }
    }

    /**
     * Overriding de onLayout pour ajuster la taille de LayoutParams quand la cameraSource est connue
     * À noter que s'il est trop tôt pour récupérer les dimensions de la surfaceView il y a une
     * taille par défaut 320 x 240.
     * Autre info : La preview de la cameraSource est positionnée dans le coin supérieur gauche de
     * l'écran
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // These defaults apply while no camera source or preview size is available.
        int width = 320;
        int height = 240;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                width = size.getWidth();
                height = size.getHeight();
            }
        }
        // en paysage la largeur et la hauteur sont inversées
        if (!isPortraitMode()) {
            int temp = width;
            width = height;
            height = temp;
        }

        final int layoutWidth = right - left;
        final int layoutHeight = bottom - top;

        // calcul des dimensions des préviews pour qu'elles tiennent complétement dans l'écran
        int childWidth = layoutWidth;
        // Portrait example: a 640x480 preview in a 1080x1920 layout gives 1080 / 480 * 640 = 1440,
        // which fits, so the child is 1080x1440.
        int childHeight = (int) (((float) layoutWidth / (float) height) * width);

        // si l'écran est trop haut
        if (childHeight > layoutHeight) {
            // Landscape example: 640x480 swaps to 480x640. In 1920x1080 the first pass gives a
            // height of 1440, so the height becomes 1080 and the width 1080 / 480 * 640 = 1440.
            childHeight = layoutHeight;
            childWidth = (int) (((float) layoutHeight / (float) width) * height);
        }

        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, childWidth, childHeight);
        }

        super.onLayout(changed, left, top, right, bottom);

        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                // In portrait the ratio is the preview height over its width; in landscape it is
                // width over height. surfaceCreated applies the same rule.
                if (isPortraitMode()) {
                    surfaceView.setAspectRatio(size.getHeight(), size.getWidth());
                } else {
                    surfaceView.setAspectRatio(size.getWidth(), size.getHeight());
                }
            }
        }

        // Failures here are logged and shown as a toast, never thrown out of the layout pass. A
        // missing camera permission is only logged.
        try {
            startIfReady();
        } catch (SecurityException se) {
            Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (Exception e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
            Toast.makeText(getContext(), R.string.cameraViewError, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isPortraitMode() {
        final int orientation = context.getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including undefined, counts as landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        Log.d("CameraSourcePreview", "isPortraitMode returning false by default");
        return false;
    }

    // ********************************************************************************************
    // * SurfaceHolderCallback
    // ********************************************************************************************
    class SurfaceHolderCallback implements SurfaceHolder.Callback {
        private SurfaceHolderCallback() {}

        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            // This is set before startIfReady, so a start requested earlier can proceed now.
            surfaceAvailable = true;
            if (cameraSource != null) {
                Size size = cameraSource.getPreviewSize();
                if (size != null) {
                    if (isPortraitMode()) {
                        surfaceView.setAspectRatio(size.getHeight(), size.getWidth());
                    } else {
                        surfaceView.setAspectRatio(size.getWidth(), size.getHeight());
                    }
                }
            }
            try {
                startIfReady();
            } catch (SecurityException se) {
                Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
            } catch (Exception e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
                Toast.makeText(getContext(), R.string.cameraViewError, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surface, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // A later start() waits for the next surfaceCreated. The camera source itself is not
            // stopped here.
            surfaceAvailable = false;
        }
    }
}
