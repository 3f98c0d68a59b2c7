/*
 * Hosts the home layout and, at creation, passes the application context and window manager to
 * AppStarter.start3. When attached to its window, it switches the window to a 32-bit pixel format
 * with dithering. The remaining lifecycle overrides only log under the tag "UI" and delegate to
 * the superclass.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.Log

import androidx.fragment.app.FragmentActivity

import eu.dallevo.android.g2018lib2.R

import unnamed.AppStarter

class HomeActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("UI", this.javaClass.simpleName + " onCreate")

        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_home)

        // This runs after setContentView and on every onCreate, including recreation after a
        // configuration change.
        AppStarter.start3(this.applicationContext, this.windowManager)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val window = this.window
        // RGBA_8888 with dithering on the decor background reduces colour banding in gradients
        // compared with lower-depth formats.
        window.setFormat(PixelFormat.RGBA_8888)
        val rootView = window.decorView
        rootView.background.setDither(true)
    }

    override fun onRestart() {
        Log.i("UI", this.javaClass.simpleName + " onRestart")
        super.onRestart()
    }

    override fun onStop() {
        Log.i("UI", this.javaClass.simpleName + " onStop")
        super.onStop()
    }

    override fun onStart() {
        Log.i("UI", this.javaClass.simpleName + " onStart")

        super.onStart()

    }

    override fun onDestroy() {
        Log.i("UI", this.javaClass.simpleName + " onDestroy")
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("UI", this.javaClass.simpleName + " onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
    }
}
