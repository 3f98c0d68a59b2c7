/*
 * Tracks outstanding pending results and task completion sources, each with a flag, in
 * synchronized weak-keyed maps, so entries vanish once their keys are garbage collected. addResult
 * also registers a PendingResultRemover that drops the result when it completes, and
 * failAllPending and cancelAll complete whatever is left.
 */
package unnamed;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class PendingResultManager {
    /**
     * Package-private so PendingResultRemover can remove entries; the Boolean is the isUnrefable
     * flag checked in completePending.
     */
    final Map<BasePendingResult<?>, Boolean> pendingResults =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The pending task completion sources.
     */
    private final Map<TaskCompletionSource<?>, Boolean> pendingListeners =
            Collections.synchronizedMap(new WeakHashMap<>());

    final void addResult(BasePendingResult<? extends Result> result, boolean isUnrefable) {
        pendingResults.put(result, Boolean.valueOf(isUnrefable));
        result.addStatusListener(new PendingResultRemover(this, result));
    }

    final boolean hasPending() {
        return !pendingResults.isEmpty() || !pendingListeners.isEmpty();
    }


    public final void failAllPending() {
        completePending(false, GoogleApiManager.zaa);
    }

    public final void cancelAll() {
        completePending(true, Status.RESULT_CANCELED);
    }

    private final void completePending(boolean cancelRefUnrefable, Status status) {
        Map<BasePendingResult<?>, Boolean> copiedPendingResults;
        Map<TaskCompletionSource<?>, Boolean> copiedPendingTasks;
        // Each map is copied while holding its own lock, as iterating a synchronized map requires.
        // The loops run over the copies, so removals during completion cannot disturb iteration.
        synchronized (pendingResults) {
            copiedPendingResults = new HashMap<>(pendingResults);
        }
        synchronized (this.pendingListeners) {
            copiedPendingTasks = new HashMap<>(this.pendingListeners);
        }

        for (Map.Entry<BasePendingResult<?>, Boolean> entry : copiedPendingResults.entrySet()) {
            // cancelAll passes true and completes every entry, while failAllPending passes false
            // and completes only flagged ones. With A flagged and B not, failAllPending fails only
            // A.
            if (cancelRefUnrefable || entry.getValue().booleanValue()) {
                entry.getKey().forceFailureUnlessReady(status);
            }
        }

        for (Map.Entry<TaskCompletionSource<?>, Boolean> entry : copiedPendingTasks.entrySet()) {
            if (cancelRefUnrefable || entry.getValue().booleanValue()) {
                entry.getKey().setException(new ApiException(status));
            }
        }
    }

}
