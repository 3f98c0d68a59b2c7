/*
 * Holds the features, enabled flag and listener holder for a listener registration whose subclass
 * registers it on a client and completes the given task.
 */
package unnamed;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class ListenerRegistration<A extends Api.AnyClient, L> {

    /**
     * Features required by this registration.
     */
    private Feature[] features;

    private boolean enabled;

    /**
     * The {@link ListenerHolder} holding the registered listener.
     */
    private ListenerHolder<L> listenerHolder;

    public final boolean isEnabled() {
        return enabled;
    }

    public Feature[] getFeatures() {
        return features;
    }

    public void clear() {
        // With no holder set, clear does nothing; otherwise only the held listener is nulled and
        // the holder itself stays.
        if (listenerHolder != null) {
            listenerHolder.clear();
        }
    }

    protected abstract void execute(A client, TaskCompletionSource<Void> taskCompletionSource);


}
