package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Pairs a request key with a TaskCompletionSource<Boolean>; the getters return both exactly as
 * stored.
 */
final class RequestHolder {
    private ApiKey<?> request;
    private TaskCompletionSource<Boolean> completer;

    /**
     * Gets the request in this holder.
     */
    public final ApiKey<?> getRequest() {
        return request;
    }

    /**
     * Gets the completer in this holder.
     */
    public final TaskCompletionSource<Boolean> getCompleter() {
        return completer;
    }
}
