/*
 * Runs on the main thread and chooses how to present a pending failure to the user. If the owner
 * has not started, it does nothing, and the failure stays pending. It tries, in order: launching
 * the status's resolution, showing the helper's error dialog when the code is user-resolvable,
 * showing an updating dialog for code 18, and otherwise handing the failure to the owner.
 */
package unnamed;

import android.app.Dialog;

import com.google.android.gms.common.api.GoogleApiActivity;

final class ErrorDialogRunnable implements Runnable {
    final ErrorDialogCallback owner;
    private final ConnectionResultHolder resultHolder;

    ErrorDialogRunnable(ErrorDialogCallback owner, ConnectionResultHolder resultHolder) {
        this.owner = owner;
        this.resultHolder = resultHolder;
    }

    @Override
    public final void run() {
        if (this.owner.started) {
            ConnectionStatus status = this.resultHolder.getResult();
            if (status.hasResolution()) {
                // Request code 1 marks a result that comes back from the resolution activity.
                this.owner.mLifecycleFragment.startActivityForResult(GoogleApiActivity.a(this.owner.getActivity(), status.getResolution(), this.resultHolder.getErrorCode(), false), 1);
            } else if (this.owner.errorHelper.isUserResolvableError(status.getErrorCode())) {
                // Request code 2 is used, and the owner is passed as the cancel listener, so a
                // cancel reaches onCancel.
                this.owner.errorHelper.showErrorDialogFragment(this.owner.getActivity(), this.owner.mLifecycleFragment, status.getErrorCode(), 2, this.owner);
            } else if (status.getErrorCode() == 18) {
                // For code 18, the dialog is kept until the registered update callback dismisses
                // it and clears the pending result.
                Dialog dialog = AvailabilityHelper.showUpdatingDialog(this.owner.getActivity(), this.owner);
                this.owner.errorHelper.registerUpdateCallback(this.owner.getActivity().getApplicationContext(), new DialogDismissCallback(this, dialog));
            } else {
                this.owner.handleFailure(status, this.resultHolder.getErrorCode());
            }

        }
    }
}
