/*
 * Listener called with a BasePendingResult once that result is available.
 */
package unnamed;

import com.google.android.gms.common.api.internal.BasePendingResult;

public interface PendingResultListener {
    void onResultAvailable(BasePendingResult<?> result);
}
