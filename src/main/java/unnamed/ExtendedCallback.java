package unnamed;

/**
 * Record search: onData(null) once the query is accepted, onDeviceInfo for each record found,
 * then onIntResult with the number of records; onError when the query fails.
 */
public abstract class ExtendedCallback<T> {

    public abstract void onData(T result);

    public abstract void onError(String error);

    public abstract void onDeviceInfo(Event2 event);

    public abstract void onIntResult(int count);
}
