/*
 * Abstract call type that adds two checks against a client connection: which features the call
 * needs, and whether it can run there.
 */
package unnamed;

public abstract class ApiMethodBase extends BaseApiCall {
    public ApiMethodBase(int type) {
        super(type);
    }

    public abstract ApiFeature[] getFeatures(ApiManager.ClientConnection<?> connection);

    public abstract boolean isFeatureSupported(ApiManager.ClientConnection<?> connection);
}
