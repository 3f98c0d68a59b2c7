/*
 * Runnable that disconnects the API client of the connection reached through its forwarder.
 */
package unnamed;

final class SuspendRunnable implements Runnable {
    private final SuspendForwarder owner;

    SuspendRunnable(SuspendForwarder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.owner.apiClient.disconnect();
    }
}
