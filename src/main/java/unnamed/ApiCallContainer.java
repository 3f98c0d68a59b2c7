/*
 * Wraps a remote api call as a pending result. A subclass supplies doExecute, and execute unwraps
 * an adapted client and runs it. Any RemoteException is turned into a failed Status that completes
 * the result and reaches onComplete.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public class ApiCallContainer {
    public abstract static class PendingApiCall<R extends Result, A extends Api.AnyClient> extends BasePendingResult<R> {

        /**
         * The client key of the api this call is made through.
         */
        private final Api.ClientKey<A> apiClient;

        /**
         * The api that this pending api call is for.
         */
        private final Api<?> api;

        protected PendingApiCall(Api<?> api, GoogleApiClient client) {
            // The client is checked inside the super argument, so a null client fails before the
            // base pending result is built. The api is checked next, before its client key is
            // read.
            super(Preconditions.checkNotNull(client, "GoogleApiClient must not be null"));
            Preconditions.checkNotNull(api, "Api must not be null");
            this.apiClient = (Api.ClientKey<A>) api.getClientKey();
            this.api = api;
        }

        protected abstract void doExecute(A client) throws RemoteException;

        public final void execute(A client) throws DeadObjectException {
            // Adapted clients are unwrapped before the call is made.
            Api.AnyClient globalClient;
            if (client instanceof SimpleClientAdapter) {
                globalClient = ((SimpleClientAdapter) client).unwrap();
            } else {
                globalClient = client;
            }

            // DeadObjectException is caught first because it is a RemoteException subclass. It
            // fails the result and is rethrown so the caller learns the remote side is gone, while
            // other RemoteExceptions only fail the result.
            try {
                doExecute((A) globalClient);
            } catch (DeadObjectException deadObjectException) {
                handleRemoteException(deadObjectException);
                throw deadObjectException;
            } catch (RemoteException remoteException) {
                handleRemoteException(remoteException);
            }
        }

        public final void setFailedResult(Status status) {
            Preconditions.checkArgument(!status.c(), "Failed result must not be success");
            R result = c(status);
            b(result);
            onComplete(result);
        }

        private void handleRemoteException(RemoteException remoteException) {
            Status status = new Status(8,
                    remoteException.getLocalizedMessage(), null);
            setFailedResult(status);
        }

        protected void onComplete(R result) {}
    }
}
