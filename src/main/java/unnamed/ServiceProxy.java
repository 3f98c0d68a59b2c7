/*
 * Relays error dialog failures and dismissals to the ApiManager given at construction, keeping no
 * state of its own.
 */
package unnamed;

/**
 * Forwards error dialog callbacks to the {@link ApiManager}.
 */
public class ServiceProxy extends ErrorDialogCallback {

    private final ApiManager apiManager;

    public ServiceProxy(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    @Override
    protected final void handleFailure(ConnectionResult connectionResult, int i) {
        // The connection result and int pass to setFailure unchanged.
        apiManager.setFailure(connectionResult, i);
    }

    @Override
    protected final void onDialogDismissed() {
        apiManager.clearPendingResult();
    }
}
