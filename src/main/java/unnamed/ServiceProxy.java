package unnamed;

/**
 * Forwards error dialog callbacks to the {@link ApiManager}.
 */
public class ServiceProxy extends ErrorDialogCallback {

    /**
     * Must be set before any callback fires, since both methods use it.
     */
    private ApiManager apiManager;

    @Override
    protected final void handleFailure(ConnectionResult connectionResult, int i) {
        apiManager.setFailure(connectionResult, i);
    }

    @Override
    protected final void onDialogDismissed() {
        apiManager.clearPendingResult();
    }
}
