/*
 * Runnable that reports a ConnectionStatus built from code 4 through the coordinator's
 * callbacks.onError.
 */
package unnamed;

final class FailureRunnable implements Runnable {
    private final SignInCoordinator owner;

    FailureRunnable(SignInCoordinator owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.callbacks.onError(new ConnectionStatus(4));
    }
}
