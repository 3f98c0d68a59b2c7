/*
 * API call of type 4 that unregisters the listener stored under a key. Running it removes the
 * RegistrationHolder from the connection's listener map, runs the holder's unregister method
 * against the client with this call's task, and clears the register method. When no holder exists,
 * the task is completed with false. The feature queries read the same holder without removing it.
 */
package unnamed;

public final class RegisterListenerMethod extends TypedApiCall<Boolean> {
    private final ListenerRegistry.ListenerKey<?> listenerKey;

    public RegisterListenerMethod(ListenerRegistry.ListenerKey<?> listenerKey, TaskResultSource<Boolean> taskSource) {
        super(4, taskSource);
        this.listenerKey = listenerKey;
    }

    @Override
    public final void doExecute(ApiManager.ClientConnection<?> connection) {
        // The holder is removed before unregistering, so a second run for the same key finds
        // nothing and reports false.
        RegistrationHolder holder = (RegistrationHolder) connection.getListeners().remove(this.listenerKey);
        if (holder != null) {
            holder.unregisterMethod.execute(connection.getApiClient(), this.taskSource);
            holder.registerMethod.clear();
        } else {
            this.taskSource.trySetResult(false);
        }

    }

    @Override
    public final ApiFeature[] getFeatures(ApiManager.ClientConnection<?> connection) {
        RegistrationHolder holder = (RegistrationHolder) connection.getListeners().get(this.listenerKey);
        // Returns null when nothing is registered under the key.
        return holder == null ? null : holder.registerMethod.getFeatures();
    }

    @Override
    public final boolean isFeatureSupported(ApiManager.ClientConnection<?> connection) {
        RegistrationHolder holder = (RegistrationHolder) connection.getListeners().get(this.listenerKey);
        // A missing holder counts as unsupported.
        return holder != null && holder.registerMethod.isEnabled();
    }

    @Override
    public final void addCancelListener(PendingResultManager manager, boolean force) {
    }
}
