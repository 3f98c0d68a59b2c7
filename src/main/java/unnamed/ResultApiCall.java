package unnamed;

import com.google.android.gms.common.api.Api;

/**
 * An api call producing a result of type {@code ResultT}.
 *
 * @param <A> client type.
 * @param <ResultT> Result type.
 */
public abstract class ResultApiCall<A extends Api.AnyClient, ResultT> {
}
