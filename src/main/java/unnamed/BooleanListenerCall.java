package unnamed;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Represents an api call for which a boolean will be returned for success or not.
 *
 * @param <A> client type.
 * @param <L> Listener type.
 */
public abstract class BooleanListenerCall<A extends Api.AnyClient, L> {
    /**
     * Implementations complete the source with the call's boolean outcome.
     */
    protected abstract void execute(A client, TaskCompletionSource<Boolean> taskCompletionSource);
}
