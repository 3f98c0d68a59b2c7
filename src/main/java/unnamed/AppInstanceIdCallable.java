/*
 * Asks the host for the app info matching a stored request and returns that info's app instance
 * id, or logs an error and returns null when no app info is found.
 */
package unnamed;

import java.util.concurrent.Callable;

/**
 * Retrieves the app instance id.
 */
final class AppInstanceIdCallable implements Callable {

  private final ComponentHost service;
  private final AppInfoRequest appInfoRequest;

  AppInstanceIdCallable(ComponentHost service, AppInfoRequest appInfoRequest) {
    this.service = service;
    this.appInfoRequest = appInfoRequest;
  }

  @Override
  public final Object call() {
    AppInfo appInfo = this.service.getAppInfo(this.appInfoRequest);
    // A missing app info gives a null result, not an exception.
    if (appInfo == null) {
      this.service.getLogger().error().log(
          "App info was null when attempting to get app instance id");
      return null;
    }

    return appInfo.getAppInstanceId();
  }

}
