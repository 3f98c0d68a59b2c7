/*
 * Runnable that calls handleConnected on the connection given at construction, so that step can be
 * posted to a handler.
 */
package unnamed;

final class ConnectedRunnable implements Runnable {
    private final ApiManager.ClientConnection owner;

    ConnectedRunnable(ApiManager.ClientConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.handleConnected();
    }
}
