package unnamed;

/**
 * An api call producing a result of type {@code ResultT}.
 *
 * @param <A> client type.
 * @param <ResultT> Result type.
 */
public abstract class ResultApiCall<A extends Api.AnyClient, ResultT> {
}
