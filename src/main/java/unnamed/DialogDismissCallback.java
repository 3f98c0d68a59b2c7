/*
 * Callback that clears the owner's pending result and then closes the given dialog, skipping the
 * dismiss if the dialog is no longer showing.
 */
package unnamed;

import android.app.Dialog;

final class DialogDismissCallback extends Callback {
    private final ErrorDialogRunnable owner;
    private final Dialog dialog;

    DialogDismissCallback(ErrorDialogRunnable owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void execute() {
        // Clearing comes first, so a new failure can be accepted even when the dialog was already
        // closed.
        this.owner.owner.clearPendingResult();
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

    }
}
