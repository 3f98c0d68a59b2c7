package unnamed;

abstract class InitializableComponent extends Component {

  private boolean initialized;

  InitializableComponent(ComponentHost host) {
    super(host);
    // Registers with the host before any subclass constructor body runs.
    this.host.register(this);
  }

  /** Whether this component has been initialized. */
  final boolean isInitialized() {
    return initialized;
  }

  /** Throws an exception if this component hasn't been initialized. */
  protected final void checkInitialized() {
    if (!isInitialized()) {
      throw new IllegalStateException("Not initialized");
    }
  }

  /** Initializes this component and throws if it is already initialized. */
  public final void initialize() {
    if (initialized) {
      throw new IllegalStateException("Can't initialize twice");
    }
    onInitialize();
    host.finishInitialize();
    // Set last: if onInitialize or finishInitialize throws, the flag stays false and initialize
    // may be retried.
    initialized = true;
  }

  /** Implement to do the component's initialization work; the result is not checked. */
  protected abstract boolean onInitialize();
}
