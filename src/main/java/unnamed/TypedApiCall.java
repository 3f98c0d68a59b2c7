/*
 * Base for calls whose outcome completes a TaskResultSource. execute runs the subclass's doExecute
 * and maps each failure onto the task. A status failure becomes an ApiException, and a runtime
 * exception is set as it is. Because the task is completed with trySet methods, only the first
 * outcome takes effect.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

abstract class TypedApiCall<T> extends ApiMethodBase {
    protected final TaskResultSource<T> taskSource;

    public TypedApiCall(int type, TaskResultSource<T> taskSource) {
        super(type);
        this.taskSource = taskSource;
    }

    protected abstract void doExecute(ApiManager.ClientConnection<?> connection) throws RemoteException;

    @Override
    public void setFailedStatus(Status status) {
        this.taskSource.trySetException(new ApiException(status));
    }

    @Override
    public void setFailedException(RuntimeException e) {
        this.taskSource.trySetException(e);
    }

    @Override
    public final void execute(ApiManager.ClientConnection<?> connection) throws DeadObjectException {
        try {
            this.doExecute(connection);
        } catch (DeadObjectException e) {
            this.setFailedStatus(BaseApiCall.statusFromException(e));
            throw e;
        } catch (RemoteException e) {
            // Other remote failures are only reported through the task and not rethrown.
            this.setFailedStatus(BaseApiCall.statusFromException(e));
        } catch (RuntimeException e) {
            // Runtime exceptions reach the task unchanged, without being wrapped in a Status.
            this.setFailedException(e);
        }

    }

    @Override
    public void addCancelListener(PendingResultManager manager, boolean force) {
    }
}
