package eu.dallevo.android.myvizeo.view.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.view.View

import unnamed.AppUtils

internal class CaptureDragShadowBuilder(private val handler: TouchGestureHandler,
                                        private val paint: Paint,
                                        private val bitmap: Bitmap?,
                                        view: View): View.DragShadowBuilder(view) {

    override fun onProvideShadowMetrics(outShadowSize: Point?, outShadowTouchPoint: Point?) {
        outShadowSize?.set(handler.view.width, handler.view.height)
        // The touch point sits at the handler's pivot as a fraction of the view size. For example,
        // pivot 0.5 on a 400 px wide view gives x = 200.
        outShadowTouchPoint?.set((handler.view.width * handler.getPivotX()).toInt(), (handler.view.height * handler.getPivotY()).toInt())
    }

    override fun onDrawShadow(canvas: Canvas) {
        super.onDrawShadow(canvas)
        // Without a capture, the placeholder bitmap is drawn with a device and channel label, so
        // bitmap, peripherique and canal must then be non-null.
        if (handler.view.capture == null) {
            canvas.drawBitmap(bitmap!!, null, RectF(0f,0f, canvas.width.toFloat(), canvas.height.toFloat()), paint)
            canvas.drawText("${handler.view.peripherique!!.config.displayName()} - ${handler.view.peripherique!!.channelNames[handler.view.canal!!]}",
                (handler.view.width / 2).toFloat(), handler.view.height - AppUtils.dpToPx(handler.view.context, 15).toFloat(), paint)
        }
        else {
            canvas.drawBitmap(handler.view.capture!!, null, RectF(0f,0f, canvas.width.toFloat(), canvas.height.toFloat()), paint)
        }
    }
}
