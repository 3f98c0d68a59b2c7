/*
 * Runs the launch sequence. It seeds two default preferences; on a first start (AppStarter not yet
 * initialized) it calls AppStarter.start3 and waits 1500 ms before continuing, and otherwise it
 * continues at once. Continuing means a storage permission check from API 23 on, then
 * startMainActivity, which opens MainActivity or MainTabletActivity by device class and finishes
 * this screen. Every permission outcome ends in startMainActivity, so the user always moves on.
 * The delayed runnable is removed in onDestroy so it cannot fire after the activity is gone.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import eu.dallevo.android.myvizeo.R

import androidx.core.app.ActivityCompat
import unnamed.AppStarter
import unnamed.AppUtils
import androidx.core.content.ContextCompat
import unnamed.DeviceType
import unnamed.PtzGlobalState

class SplashScreenActivity : AppCompatActivity() {

    /**
     * Handler() binds to the Looper of the thread that builds the activity. continueRunnable is
     * kept in a field so the same instance can be removed in onDestroy.
     */
    private val splashHandler = Handler()
    private val continueRunnable = Runnable {
        continueToNextScreen()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.logInfoTagged("UI", javaClass.simpleName + " onCreate")
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme.applyStyle(R.style.Theme_ResizableActivityTranslucent, true)
        }
        val defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The contains checks write a default only when no value exists, so a stored choice is
        // never overwritten; commit writes synchronously.
        if (!defaultSharedPrefs.contains("PREF_DEV_BOTTOMNAVIGATION")) { // attention à adapter les valeurs par défaut si besoin
            defaultSharedPrefs.edit().putBoolean("PREF_DEV_BOTTOMNAVIGATION", true).commit() // false pour desactiver la nouvelle barre de menu du bas
        }
        // The PIP default is seeded only on API 26 and above.
        if (!defaultSharedPrefs.contains("PREF_DEV_MODE_PIP") && Build.VERSION.SDK_INT >= 26) { // attention à adapter les valeurs par défaut si besoin
            defaultSharedPrefs.edit().putBoolean("PREF_DEV_MODE_PIP", true).commit() // false pour desactiver le mode PIP
        }
        // The logo view and the 1500 ms delay apply only while AppStarter reports that it has not
        // been initialized; a later launch goes straight to the next screen.
        if (!AppStarter.initialized.get()) {
            // on API 21 and 22 the logo is shown as a centered view
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                val xcontainerView = ImageView(this)
                xcontainerView.setImageResource(R.mipmap.ic_launcher_logo_foreground)
                val desiredLogoWidth = resources.getDimensionPixelSize(R.dimen.splash_logo_width)
                val layoutParams = FrameLayout.LayoutParams(desiredLogoWidth, desiredLogoWidth)
                layoutParams.gravity = Gravity.CENTER
                addContentView(xcontainerView, layoutParams)
            }
            AppStarter.start3(applicationContext, windowManager)
            splashHandler.postDelayed(continueRunnable, 1500)
        } else {
            continueToNextScreen()
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun continueToNextScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkStoragePermission(this)
        } else {
            startMainActivity()
        }
    }

    fun startMainActivity() {
        // Any device class other than SMARTPHONE opens the tablet activity; finish removes the
        // splash from the back stack.
        if (PtzGlobalState.deviceConfig == DeviceType.SMARTPHONE) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, MainTabletActivity::class.java))
        }
        finish()
    }

    /*
     * STORAGE RELATED METHODS
     */
    @TargetApi(value = Build.VERSION_CODES.M)
    fun checkStoragePermission(activity: Activity) {
        // Check if the storage permission has been granted
        if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, no request is made and the app proceeds without
            // the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                startMainActivity()
            } else { // Let's ask for the permission
                // Request code 1 is the one matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        } else { // We already have the permission, just go ahead.
            startMainActivity()
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                                   grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // storage permission request
            1 -> {
                // Granted or denied, the result leads to startMainActivity.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // The user granted the permission, just go ahead.
                    startMainActivity()
                } else {
                    startMainActivity()
                }
                return
            }
        }
    }

    public override fun onResume() {
        AppUtils.logInfoTagged("UI", javaClass.simpleName + " onResume")
        super.onResume()
        hideSystemUi()
    }

    public override fun onDestroy() {
        splashHandler.removeCallbacks(continueRunnable)
        super.onDestroy()
    }

    // Hides the navigation bar in sticky immersive mode.
    fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Applied on every onResume so the bars are hidden again after the activity returns to
            // the foreground.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }
}
