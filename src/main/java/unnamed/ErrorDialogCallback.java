/*
 * Lifecycle callback that keeps at most one pending connection failure. setFailure accepts a
 * failure only when none is pending, then posts an ErrorDialogRunnable to the main thread to
 * present it. Cancelling the resulting dialog reports status 13 with the pending error code and
 * clears the slot. Subclasses supply the failure handling and the reaction to dismissal.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.concurrent.atomic.AtomicReference;

public abstract class ErrorDialogCallback extends LifecycleCallback implements DialogInterface.OnCancelListener {
    /**
     * Volatile because it is read by runnables posted to the main thread.
     */
    protected volatile boolean started;
    protected AtomicReference<ConnectionResultHolder> pendingResult;
    protected AvailabilityHelper errorHelper;
    /**
     * Bound to the main looper, so dialog work always runs on the UI thread whatever thread calls
     * setFailure.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    protected abstract void onDialogDismissed();

    @Override
    public void onCancel(DialogInterface dialog) {
        // If nothing is pending, the error code passed on is -1.
        this.handleFailure(new ConnectionStatus(13, null), errorCodeOf(this.pendingResult.get()));
        this.clearPendingResult();
    }

    protected final void clearPendingResult() {
        this.pendingResult.set(null);
        this.onDialogDismissed();
    }

    public final void setFailure(ConnectionStatus status, int errorCode) {
        ConnectionResultHolder holder = new ConnectionResultHolder(status, errorCode);
        // compareAndSet admits only the first failure; later ones are dropped until
        // clearPendingResult empties the slot.
        if (this.pendingResult.compareAndSet(null, holder)) {
            this.handler.post(new ErrorDialogRunnable(this, holder));
        }

    }

    protected abstract void handleFailure(ConnectionStatus status, int errorCode);

    private static int errorCodeOf(ConnectionResultHolder holder) {
        return holder == null ? -1 : holder.getErrorCode();
    }
}
