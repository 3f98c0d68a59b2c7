package unnamed;

/**
 * Pairs the register and unregister methods for one listener; both stay null until assigned.
 */
public final class RegistrationHolder {
    public RegisterMethod<ServiceApi.Client, ?> registerMethod;
    public UnregisterMethod<ServiceApi.Client, ?> unregisterMethod;
}
