/*
 * Receives the outcome of a client request: either the granted scopes with an account accessor, or
 * a ConnectionResult describing an error.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.AccountAccessor;

import java.util.Set;

public interface ClientCallbacks {
    void sendGrantedScopes(AccountAccessor accountAccessor, Set<Scope> scopes);

    void onError(ConnectionResult status);
}
