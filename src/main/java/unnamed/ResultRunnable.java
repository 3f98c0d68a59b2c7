/*
 * Runnable that passes the stored sign-in response to SignInCoordinator.handleSignInResponse
 * together with its coordinator.
 */
package unnamed;

final class ResultRunnable implements Runnable {
    private final SignInCoordinator owner;
    private final SignInResponse task;

    ResultRunnable(SignInCoordinator owner, SignInResponse task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        SignInCoordinator.handleSignInResponse(this.owner, this.task);
    }
}
