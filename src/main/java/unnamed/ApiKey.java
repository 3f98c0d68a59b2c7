/*
 * Immutable key that identifies an Api together with its options. The hash is computed once from
 * the pair when the key is built. Two keys are equal when both the api and the options compare
 * equal through Objects.equal. Instances are made only through create.
 */
package unnamed;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class ApiKey<O extends Api.ApiOptions> {
    private final boolean isDisposed = false;
    private final Api<O> api;
    private final O options;
    private final int cachedHash;

    private ApiKey(Api<O> api, O options) {
        this.api = api;
        this.options = options;
        // The fields are final, so a hash cached at construction always matches what equals
        // compares.
        this.cachedHash = Objects.hashCode(new Object[]{this.api, this.options});
    }

    public static <O extends Api.ApiOptions> ApiKey<O> create(Api<O> api, O options) {
        return new ApiKey<>(api, options);
    }

    public final String getApiName() {
        return this.api.zad();
    }

    @Override
    public final int hashCode() {
        return this.cachedHash;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ApiKey)) {
            return false;
        } else {
            ApiKey<?> other = (ApiKey<?>) obj;
            // Equality uses the same two values as the cached hash, which keeps equals and
            // hashCode consistent when keys are used in maps.
            return this.isDisposed || other.isDisposed ? false : Objects.equal(this.api, other.api) && Objects.equal(this.options, other.options);
        }
    }
}
