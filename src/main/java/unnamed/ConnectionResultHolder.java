/*
 * Immutable pair of a ConnectionResult and an int error code, read through two getters.
 */
package unnamed;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.Preconditions;

final class ConnectionResultHolder {
    private final ConnectionResult result;
    private final int errorCode;

    ConnectionResultHolder(ConnectionResult result, int errorCode) {
        // A null result is rejected here, so getResult never returns null.
        Preconditions.checkNotNull(result);
        this.result = result;
        this.errorCode = errorCode;
    }

    final int getErrorCode() {
        return this.errorCode;
    }

    final ConnectionResult getResult() {
        return this.result;
    }
}
