/*
 * Loaded callback that posts a SuspendRunnable to the owning manager's handler instead of acting
 * on the caller's thread.
 */
package unnamed;

final class SuspendForwarder implements BaseServiceClient.LoadedCallback {
    final ApiManager.ClientConnection owner;

    SuspendForwarder(ApiManager.ClientConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void onLoaded() {
        this.owner.client.handler.post(new SuspendRunnable(this));
    }
}
