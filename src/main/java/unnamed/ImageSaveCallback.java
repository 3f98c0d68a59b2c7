/*
 * Receives a saved image file, or null when saving failed, with its bitmap.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.File;

public interface ImageSaveCallback
{
    void onSaved( File fichierSauve, Bitmap bitmap );
}
