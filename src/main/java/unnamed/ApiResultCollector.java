/*
 * Gathers one ConnectionResult and one message per ApiKey, and completes a single Task once the
 * outstanding count reaches zero. If any result failed, the task fails with an
 * AvailabilityException built from all the results. Otherwise it succeeds with the map of
 * messages. The results map also supplies the set of keys seen so far.
 */
package unnamed;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;
import java.util.Set;

public final class ApiResultCollector {
    private ArrayMap<ApiKey<?>, ConnectionResult> results = new ArrayMap<>();
    private ArrayMap<ApiKey<?>, String> errors = new ArrayMap<>();
    private TaskCompletionSource<Map<ApiKey<?>, String>> callback = new TaskCompletionSource<>();
    /**
     * Number of results still awaited; the task is completed only when a result brings it to
     * exactly zero.
     */
    private int pendingCount;
    private boolean hasFailure;

    public final Set<ApiKey<?>> getKeys() {
        return this.results.keySet();
    }

    public final void onResult(ApiKey<?> key, ConnectionResult status, String message) {
        // A repeated key overwrites its earlier entries but still decrements the count.
        this.results.put(key, status);
        this.errors.put(key, message);
        --this.pendingCount;
        if (!status.isSuccess()) {
            // A failure is sticky: once set, the task can only end in an exception.
            this.hasFailure = true;
        }

        if (this.pendingCount == 0) {
            if (this.hasFailure) {
                AvailabilityException exception = new AvailabilityException(this.results);
                this.callback.setException(exception);
            } else {
                this.callback.setResult(this.errors);
            }
        }

    }
}
