/*
 * Mutable pair holding the register and unregister calls for one listener.
 */
package unnamed;

import com.google.android.gms.common.api.Api;

public final class RegistrationHolder {
    public ListenerRegistration<Api.Client, ?> registerMethod;
    public BooleanListenerCall<Api.Client, ?> unregisterMethod;
}
