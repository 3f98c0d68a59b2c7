package unnamed;

import com.google.android.gms.common.api.AvailabilityException;

import java.util.Map;
import java.util.Set;

public final class ApiResultCollector {
    private CompactMap<ApiKey<?>, ConnectionStatus> results;
    private CompactMap<ApiKey<?>, String> errors;
    private TaskResultSource<Map<ApiKey<?>, String>> callback;
    private int pendingCount;
    private boolean hasFailure;

    public final Set<ApiKey<?>> getKeys() {
        return this.results.keySet();
    }

    /**
     * Records one key's outcome. pendingCount must equal the number of expected reports.
     */
    public final void onResult(ApiKey<?> key, ConnectionStatus status, String message) {
        this.results.put(key, status);
        this.errors.put(key, message);
        // A repeated key still decrements the count, so each key must report exactly once.
        --this.pendingCount;
        if (!status.isSuccess()) {
            this.hasFailure = true;
        }

        // Only the report that brings the count to zero completes the callback. If any status
        // failed, it completes with an AvailabilityException over all statuses; otherwise with the
        // messages.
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
