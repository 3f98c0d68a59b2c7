/*
 * Receives the result of a snapshot started by CaptureTask. It stores a scaled copy of the bitmap
 * as the screen view's capture, then evicts the saved file's URI from Picasso's cache so that
 * later loads of that path read the new image.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.graphics.Bitmap
import android.net.Uri

import java.io.File

import unnamed.AppUtils
import unnamed.BitmapCallback
import com.squareup.picasso.Picasso

internal class CaptureCallback(private val task: CaptureTask) : BitmapCallback<String>() {

    override fun onBitmap(path: String?, bitmap: Bitmap?) {

        val view = task.readThread.view

        AppUtils.logInfoTagged("screen_" + view.realIndex, " chemin = $path")
        if(bitmap != null) {
            // The source bitmap is recycled right after scaling, so from here on only view.capture
            // may be used.
            view.capture = AppUtils.scaleBitmap(bitmap, AppUtils.dpToPx(view.context, 100), null, true)
            bitmap.recycle()
        }

        if(path != null) {
            val file = File(path)
            if (file.exists()) {
                val uri = Uri.fromFile(file)
                Picasso.get().invalidate(uri)
            }
        }

    }

    /**
     * Failures are ignored, so the view keeps whatever capture it had before.
     */
    override fun onError(raison: String?) {
    }

}
