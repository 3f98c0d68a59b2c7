package unnamed

import android.graphics.Bitmap
import android.util.LruCache

import androidx.lifecycle.ViewModel

/**
 * Thumbnails of the multi-selection screen, kept by file key ("{peripheralId}_{imageIndex}.jpg")
 * for as long as the screen lives; reset empties the cache.
 */
class BitmapViewModel : ViewModel() {

    var bitmapCache: LruCache<String, Bitmap>? = LruCache(32)

    fun reset() {
        bitmapCache?.evictAll()
    }
}
