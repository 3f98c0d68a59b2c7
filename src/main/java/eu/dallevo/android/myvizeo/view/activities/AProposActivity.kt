/*
 * Shows the installed version name and a switch for auto-start, and on API 23+ a context click on
 * the root container goes back. The switch reads its initial state from the PREF_DEMARRAGE_AUTO
 * preference, which defaults to false. Each toggle saves the new value and then starts or stops
 * ServiceRedemarrageAuto to match it.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import eu.dallevo.android.g2018lib2.R
import eu.dallevo.android.myvizeo.services.ServiceRedemarrageAuto

import unnamed.AppUtils

class AProposActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_apropos)

        // The version name comes from this app's own package info; on NameNotFoundException the
        // trace is only printed, and the text view keeps whatever the layout gave it.
        try {
            val pInfo = this.packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName

            val versionTextView = findViewById<TextView>(R.id.activity_apropos_version_code)
            versionTextView.setText(pInfo.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // The saved state is set before the listener is attached at the next statement, so
        // restoring it does not fire onCheckedChanged and does not start or stop the service.
        findViewById<SwitchCompat>(R.id.activity_apropos_version_switch_demarrage_auto).isChecked =
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .getBoolean("PREF_DEMARRAGE_AUTO", false)
        findViewById<SwitchCompat>(R.id.activity_apropos_version_switch_demarrage_auto).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                val editor = prefs.edit()
                editor.putBoolean("PREF_DEMARRAGE_AUTO", isChecked)
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply()

                if (isChecked) {
                    startForegroundService()
                } else {
                    stopForegroundService()
                }

            }
        })


        // setOnContextClickListener exists only from API 23 (M), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<ConstraintLayout>(R.id.activity_apropos_container).setOnContextClickListener(object : View.OnContextClickListener {
                override fun onContextClick(v: View?): Boolean {
                    onBackPressed()
                    return false
                }
            })
        }


    }

    private fun startForegroundService() {
        AppUtils.logInfo("startForegroundService ")
        // Starting a service that is already running only delivers another onStartCommand;
        // onCreate, and with it startForeground and the receiver registration, runs only when the
        // service is not yet alive.
        startService(Intent(this@AProposActivity, ServiceRedemarrageAuto::class.java))
    }

    private fun stopForegroundService() {
        AppUtils.logInfo("stopForegroundService ")
        // Stopping the service runs its onDestroy, which unregisters its receiver; if the service
        // is not running, stopService just returns false.
        this@AProposActivity.stopService(Intent(this@AProposActivity, ServiceRedemarrageAuto::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
