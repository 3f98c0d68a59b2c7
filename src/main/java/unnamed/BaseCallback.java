package unnamed;

/**
 * Result of an asynchronous call: onData with the result, or onError with a readable reason.
 */
public abstract class BaseCallback<T> {

    public abstract void onData(T result);

    public abstract void onError(String error);
}
