package unnamed;

/**
 * Initializes the ComponentHost.
 */
final class InitTask implements Runnable {

  /**
   * Service this task is attached to.
   */
  private final ComponentHost service;

  /**
   * Context of where this service was created from.
   */
  private final AppContext appContext;

  InitTask(ComponentHost service, AppContext appContext) {
    this.service = service;
    this.appContext = appContext;
  }

  @Override
  public final void run() {
    this.service.init(this.appContext);
    // Runs only after init returns; if init throws, start is never called.
    this.service.start();
  }

}
