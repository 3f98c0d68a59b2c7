/*
 * Hosts the multi-selection layout and runs AppStarter.start3 on creation. Apart from requesting a
 * 32-bit dithered window format, every lifecycle override only logs under the "UI" tag and defers
 * to the superclass.
 */
package eu.dallevo.android.myvizeo.view.activities

import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import eu.dallevo.android.myvizeo.R
import unnamed.AppStarter

class MultiSelectionActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("UI", javaClass.simpleName + " onCreate")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_multi_selection)

        AppStarter.start3(applicationContext, windowManager)
    }

    /**
     * Runs once the window exists: it asks for an RGBA_8888 surface and turns on dithering of the
     * decor view's background, which reduces visible colour banding in gradients.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val window = window
        window.setFormat(PixelFormat.RGBA_8888)
        val decorView = window.decorView
        decorView.background.setDither(true)
    }

    override fun onRestart() {
        Log.i("UI", javaClass.simpleName + " onRestart")
        super.onRestart()
    }

    override fun onStop() {
        Log.i("UI", javaClass.simpleName + " onStop")
        super.onStop()
    }

    override fun onStart() {
        Log.i("UI", javaClass.simpleName + " onStart")
        super.onStart()
    }

    override fun onDestroy() {
        Log.i("UI", javaClass.simpleName + " onDestroy")
        super.onDestroy()
    }

    /**
     * Results are only logged and then passed to super; this activity reads no request code or
     * data itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("UI", javaClass.simpleName + " onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
    }
}
