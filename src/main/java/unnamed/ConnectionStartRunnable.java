/*
 * Runnable that calls handleConnectionStart on the connection given at construction, so the step
 * can be posted.
 */
package unnamed;

final class ConnectionStartRunnable implements Runnable {
    private final ApiManager.ClientConnection owner;

    ConnectionStartRunnable(ApiManager.ClientConnection owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.handleConnectionStart();
    }
}
