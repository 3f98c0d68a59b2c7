package unnamed;

/**
 * Result of a connection: onResult with the data and the address used (1 remote, 2 local), or
 * onError with a readable reason.
 */
public abstract class ResultCallback4<T> {

    public abstract void onResult(Object result, int source);

    public abstract void onError(String error);
}
