package unnamed;

/**
 * Identifies an API together with its options, for use as a map key.
 */
public final class ApiKey<O extends ServiceApi.Options> {
    private final boolean isDisposed = false;
    private final ServiceApi<O> api;
    private final O options;
    private final int cachedHash;

    private ApiKey(ServiceApi<O> api, O options) {
        this.api = api;
        this.options = options;
        // The hash is fixed here, so api and options must not change their hash after
        // construction.
        this.cachedHash = ObjectUtils.hashOf(new Object[]{this.api, this.options});
    }

    public static <O extends ServiceApi.Options> ApiKey<O> create(ServiceApi<O> api, O options) {
        return new ApiKey<>(api, options);
    }

    public final String getApiName() {
        return this.api.getName();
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
            // Keys are equal only when both api and options match, and unequal if either key is
            // disposed.
            return this.isDisposed || other.isDisposed ? false : ObjectUtils.equal(this.api, other.api) && ObjectUtils.equal(this.options, other.options);
        }
    }
}
