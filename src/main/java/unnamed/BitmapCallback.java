/*
 * Abstract callback receiving a tagged Bitmap on success, or an error message.
 */
package unnamed;

import android.graphics.Bitmap;

public abstract class BitmapCallback<Type> {
    public abstract void onBitmap(Type tag, Bitmap bitmap);

    public abstract void onError(String msg);
}
