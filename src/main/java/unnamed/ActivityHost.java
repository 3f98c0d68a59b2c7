package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * An interface that abstracts the host of an Activity.
 */
public interface ActivityHost {

    /**
     * Starts an Activity from this host for a result.
     */
    void startActivityForResult(Intent intent, int requestCode);

    /**
     * Returns the Activity that this host represents.
     */
    Activity getActivity();
}
