/*
 * Hands results to the host's four-argument onResult, dropping the method and headers and adding
 * the tag fixed at construction.
 */
package unnamed;

import java.util.List;
import java.util.Map;

final class ForwardingCallback implements ResultCallback {
  private final ComponentHost owner;
  private final String tag;

  ForwardingCallback(ComponentHost owner, String tag) {
    this.owner = owner;
    this.tag = tag;
  }

  @Override
  public final void onResult(String method, int statusCode,
      Throwable exception, byte[] content, Map<String, List<String>> headerFields) {
    // The status code goes first and the tag last.
    owner.onResult(statusCode, exception, content, tag);
  }
}
