package unnamed

/**
 * Updates the cached screen view's video view through PeripheralFactory, passing null when no
 * screen view is cached.
 */
internal object ShowBarRunnable : Runnable {

    override fun run() {
        PeripheralFactory.updateView(ScreenViewCache.screenView?.videoView)
    }
}
