/*
 * Draws the drag shadow for a screen view. The shadow takes the owner view's full size, and its
 * touch point sits at the handler's pivot fractions of that size. It shows the last captured
 * frame, or the supplied bitmap with a device and channel label when no capture exists yet.
 */
package eu.dallevo.android.myvizeo.view.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.view.View

import eu.dallevo.android.myvizeo.view.widget.MyDallevoScreenView.TouchGestureHandler
import unnamed.AppUtils

internal class CaptureDragShadowBuilder(private val handler: TouchGestureHandler,
                                        private val paint: Paint,
                                        private val bitmap: Bitmap?,
                                        view: View?): View.DragShadowBuilder(view) {

    override fun onProvideShadowMetrics(outShadowSize: Point?, outShadowTouchPoint: Point?) {
        outShadowSize?.set(handler.owner.width, handler.owner.height)
        // pivotX and pivotY act as fractions; e.g. a 400x300 view with pivot 0.5 and 0.25 puts the
        // touch point at (200, 75).
        outShadowTouchPoint?.set((handler.owner.width * handler.pivotX).toInt(), (handler.owner.height * handler.pivotY).toInt())
    }

    override fun onDrawShadow(canvas: Canvas) {
        super.onDrawShadow(canvas)
        if (handler.owner.capture == null) {
            // With no capture, bitmap, peripherique and canal must all be non-null, or the !!
            // operators throw. The label "config name - channel name" is drawn at half the width
            // and 15 dp above the bottom, so it is centred only if the paint aligns text to the
            // centre.
            canvas.drawBitmap(bitmap!!, null, RectF(0f,0f, canvas.width.toFloat(), canvas.height.toFloat()), paint)
            canvas.drawText("${handler.owner.peripherique!!.config.name} - ${handler.owner.peripherique!!.channelNames[handler.owner.canal!!]}",
                (handler.owner.width / 2).toFloat(), handler.owner.height - AppUtils.dpToPx(handler.owner.context, 15).toFloat(), paint)
        }
        else {
            // The capture is stretched over the whole canvas, which has the owner size set in
            // onProvideShadowMetrics.
            canvas.drawBitmap(handler.owner.capture!!, null, RectF(0f,0f, canvas.width.toFloat(), canvas.height.toFloat()), paint)
        }
    }
}
