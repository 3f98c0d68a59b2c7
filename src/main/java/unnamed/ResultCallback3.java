/*
 * Callback pair for one asynchronous outcome: a typed result or an error message.
 */
package unnamed;

public interface ResultCallback3<Type> {
    void onSuccess(Type result);

    void onError(String error);
}
