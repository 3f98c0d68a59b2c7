/*
 * Hands each result to the host's five-argument onResult, passing all arguments through unchanged
 * and in the same order.
 */
package unnamed;

import java.util.List;
import java.util.Map;

final class CallbackForwarder implements ResultCallback {

  /**
   * Owning service.
   */
  private final ComponentHost service;

  CallbackForwarder(ComponentHost service) {
    this.service = service;
  }

  @Override
  public final void onResult(String action, int httpMethod, Throwable exception, byte[] data,
      Map<String, List<String>> headers) {
    // Any handling happens on the host.
    this.service.onResult(action, httpMethod, exception, data, headers);
  }
}
