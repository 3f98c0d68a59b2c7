/*
 * Immutable record of a call, an int request code and an ApiInstance listener.
 */
package unnamed;

public final class RegistrationInfo {
    public final BaseApiCall apiInfo;
    public final int requestCode;
    public final ApiInstance<?> listener;

    public RegistrationInfo(BaseApiCall apiInfo, int requestCode, ApiInstance<?> listener) {
        this.apiInfo = apiInfo;
        this.requestCode = requestCode;
        this.listener = listener;
    }
}
