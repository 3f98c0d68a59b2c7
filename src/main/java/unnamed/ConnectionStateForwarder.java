/*
 * Turns each state change into message 1 carrying the boolean, sent to the manager's handler so
 * the change is handled on that handler's thread.
 */
package unnamed;

final class ConnectionStateForwarder implements BackgroundStateMonitor.StateListener {
    private final ApiManager client;

    ConnectionStateForwarder(ApiManager client) {
        this.client = client;
    }

    @Override
    public final void onStateChanged(boolean state) {
        this.client.handler.sendMessage(this.client.handler.obtainMessage(1, state));
    }
}
