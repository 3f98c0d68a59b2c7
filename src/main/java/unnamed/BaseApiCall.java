/*
 * Base for api calls that subclasses execute against a registration, fail with a status or
 * exception, and tie to a PendingResultManager for cancellation.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.google.android.gms.common.api.Status;

public abstract class BaseApiCall {
    private final int type;

    public BaseApiCall(int i) {
        this.type = i;
    }

    private static Status statusFromRemoteException(RemoteException remoteException) {
        StringBuilder sb = new StringBuilder();
        // With PlatformVersion.isSupported() true, a TransactionTooLargeException with message "x"
        // yields "TransactionTooLargeException: x". A null message is appended as the text "null".
        if (PlatformVersion.isSupported() && (remoteException instanceof TransactionTooLargeException)) {
            sb.append("TransactionTooLargeException: ");
        }
        sb.append(remoteException.getLocalizedMessage());
        return new Status(8, sb.toString());
    }

    public abstract void setFailedException(RuntimeException runtimeException);

    public abstract void setFailedStatus(Status status);

    public abstract void execute(ApiManager.Registration<?> registration) throws DeadObjectException;

    public abstract void addCancelListener(PendingResultManager pendingResultManager, boolean isUnrefable);

}
