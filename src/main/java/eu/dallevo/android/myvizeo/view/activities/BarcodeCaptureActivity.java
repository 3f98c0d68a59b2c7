package eu.dallevo.android.myvizeo.view.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import eu.dallevo.android.myvizeo.R;
import eu.dallevo.android.myvizeo.view.fragments.camera.CameraSourcePreview;

import unnamed.AppStarter;
import unnamed.AppUtils;
import unnamed.DeviceType;
import unnamed.PtzGlobalState;

/**
 * La classe BarcodeCaptureActivity scanne la caméra à la recherche du QRCode de l'appli
 */
public final class BarcodeCaptureActivity extends AppCompatActivity {
    private CameraSourcePreview preview;
    private CameraSource cameraSource;
    private int barcodeType = 0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        AppStarter.start3(getApplicationContext(), getWindowManager());
        setContentView(R.layout.barcode_capture);
        preview = (CameraSourcePreview) findViewById(R.id.preview);
        // The "type" extra defaults to 256 and is passed unchanged to setBarcodeFormats. Only 1
        // and 256 change the help text; other values keep the layout's text.
        barcodeType = getIntent().getIntExtra("type", 256);
        TextView barcodeHelp = (TextView)findViewById(R.id.barcode_help);
        if(barcodeType == 1) {
            barcodeHelp.setText(R.string.barcode_help);
        } else if(barcodeType == 256) {
            barcodeHelp.setText(R.string.qrcode_help);
        }
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // From API 23 the camera permission is granted at run time. On earlier versions it is
        // granted at install, so the camera source is built at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermission(this);
        } else {
            startCamera(getIntent().getBooleanExtra("AutoFocus",false),
                    getIntent().getBooleanExtra("UseFlash", false));
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorFullTransparent));
        // The orientation is locked to portrait only on smartphones. Other device configs follow
        // the system.
        if (PtzGlobalState.companion.getDeviceConfig() == DeviceType.SMARTPHONE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Builds the camera source at once if CAMERA is already granted. Otherwise it asks with
     * request code 2, first through a rationale dialog when the system says one is due, and the
     * answer arrives in onRequestPermissionsResult. Declining the dialog finishes with
     * RESULT_CANCELED.
     */
    public void requestCameraPermission(final Activity activity) {
        // ***********************************************************************
        // Permission pour utiliser la caméra
        // ***********************************************************************
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_header);
                builder.setMessage(R.string.open_warning_permission_camera);
                // The dialog is not cancelable, so the user must either ask again or leave with
                // RESULT_CANCELED.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.media_check_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Request code 2 must match the check in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(BarcodeCaptureActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 2);
            }
        } else {
            // ************************************************
            // La permission est déjà acquises, je mets à jour tout de suite
            // ************************************************
            startCamera(getIntent().getBooleanExtra("AutoFocus",false),
                    getIntent().getBooleanExtra("UseFlash", false));
        }
    }

    @SuppressLint("InlinedApi")
    private void startCamera(boolean autofocus, boolean useFlash) {
        Context context = getApplicationContext();
        final BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(context)
                             .setBarcodeFormats(barcodeType)
                             .build();
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
                AppUtils.logInfo("je release");
            }

            /**
             * Appelé lorsque des objets sont détectés.
             *
             * @param detections les résultats
             */
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Only the first detected code is used. Its raw value goes back to the caller
                // under the key "value".
                if (barcodes.size() >= 1) {
                    Barcode beam = barcodes.valueAt(0);
                    int format = beam.format;
                    String output = beam.rawValue;
                    AppUtils.logInfo("receiveDetections value = " + output);
                    // The detector is released as soon as a code is read, before the activity
                    // finishes with RESULT_OK.
                    barcodeDetector.release();
                    Intent data = new Intent();
                    // On a des données à passer à l'intent appelant
                    // La première clé donne la valeur du code barre
                    Bundle bundle = new Bundle();
                    bundle.putString("value", output);
                    data.putExtras(bundle);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        // A non-operational detector only produces warnings; the camera source is still built.
        if (!barcodeDetector.isOperational()) {
            Log.w("Barcode-reader", "Detector dependencies are not yet available.");

            // Check for low storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver nothing stays registered. registerReceiver just returns the
            // sticky low-storage broadcast, which is non-null while storage is low.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "low_storage_error", Toast.LENGTH_LONG).show();
                Log.w("Barcode-reader", "low_storage_error");
            }
        }

        // Creates the camera source.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setAutoFocusEnabled(autofocus)
                .setRequestedFps(25.0f);

        // Smartphones request a 1600x1024 preview; other devices request the same size with width
        // and height swapped.
        if (PtzGlobalState.companion.getDeviceConfig() == DeviceType.SMARTPHONE) {
            builder.setRequestedPreviewSize(1600, 1024);
        } else {
            builder.setRequestedPreviewSize(1024, 1600);
        }
        // cameraSource stays null until the camera permission is granted, so startCameraSource
        // does nothing before that.
        cameraSource = builder.build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume and does nothing while cameraSource is null.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        // This only stops the source, so onResume can start it again. The source is released in
        // onDestroy.
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2, the camera request, is handled.
        if (requestCode != 2) {
            return;
        }

        // An empty result means the request was interrupted and is treated as a denial. A denial
        // asks again through requestCameraPermission while a rationale is due; otherwise the
        // activity finishes with RESULT_CANCELED.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera(getIntent().getBooleanExtra("AutoFocus",false),
                    getIntent().getBooleanExtra("UseFlash", false));
            return;
        }
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        requestCameraPermission(this);
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // A non-zero code shows the Play services error dialog with request code 9001, but
        // starting the camera is still attempted.
        if (code != 0) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001).show();
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource);
            } catch (Exception e) {
                Log.e("Barcode-reader", "Unable to start camera source.", e);
                // On failure the source is released and cleared, so later resumes do not try it
                // again.
                cameraSource.release();
                cameraSource = null;
                Toast.makeText(this, R.string.cameraViewError, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
