/*
 * Adapts a pending API call to the BaseApiCall interface. execute runs the wrapped call on the
 * connection's client. A RuntimeException becomes a failed Status with code 10 and a message built
 * from the exception's class name and text. addCancelListener hands the wrapped call to the
 * manager.
 */
package unnamed;

import android.os.DeadObjectException;

import com.google.android.gms.common.api.Status;

public final class ApiMethodImpl<A extends ApiCallContainer.PendingApiCall<? extends ApiResult, ServiceApi.Client>> extends BaseApiCall {
    private final A apiMethod;

    public ApiMethodImpl(int type, A apiMethod) {
        super(type);
        this.apiMethod = apiMethod;
    }

    @Override
    public final void execute(ApiManager.ClientConnection<?> connection) throws DeadObjectException {
        try {
            // Only RuntimeException is caught here; a DeadObjectException leaves through the
            // throws clause to the caller.
            this.apiMethod.execute(connection.getApiClient());
        } catch (RuntimeException e) {
            this.setFailedException(e);
        }

    }

    @Override
    public final void setFailedStatus(Status status) {
        this.apiMethod.setFailedResult(status);
    }

    @Override
    public final void setFailedException(RuntimeException e) {
        String simpleName = e.getClass().getSimpleName();
        String localizedMessage = e.getLocalizedMessage();
        // For example, an IllegalStateException with message "closed" becomes
        // "IllegalStateException: closed", and a null message gives "IllegalStateException: null".
        String message = simpleName + ": " + localizedMessage;
        // Every runtime failure uses the same status code, 10; only the message differs.
        Status status = new Status(10, message);
        this.apiMethod.setFailedResult(status);
    }

    @Override
    public final void addCancelListener(PendingResultManager manager, boolean force) {
        manager.addResult(this.apiMethod, force);
    }
}
