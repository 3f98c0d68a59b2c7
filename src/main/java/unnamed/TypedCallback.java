package unnamed;

import eu.dallevo.android.myvizeo.corelibrary.util.ViewDetachedException;

/**
 * Start of a stream: onData with the player handle, then onFinish at the first frame, or onError.
 * Each step may throw ViewDetachedException when its view is gone.
 */
public abstract class TypedCallback<T> {

    public abstract void onData(T result) throws ViewDetachedException;

    public abstract void onFinish() throws ViewDetachedException;

    public abstract void onError(String error) throws ViewDetachedException;
}
