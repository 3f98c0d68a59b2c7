package unnamed;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * Callback that removes a pending result from its manager once it is called.
 */
final class PendingResultRemover implements PendingResult.StatusListener {
    /**
     * Manager that holds the pending result.
     */
    private final PendingResultManager owner;

    /**
     * Pending result removed by this callback.
     */
    private final BasePendingResult result;

    /**
     * Create a remover for the indicated {@code owner} and {@code result}.
     */
    PendingResultRemover(PendingResultManager owner, BasePendingResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void onComplete(Status status) {
        // The status is ignored, so the entry is removed whatever the outcome. Removing an absent
        // entry changes nothing.
        owner.pendingResults.remove(result);
    }
}
