/*
 * A MediaSource that only passes its configuration up, adding no behaviour of its own.
 */
package unnamed;

public abstract class UnsupportedDevice extends MediaSource {

	public UnsupportedDevice(SiteConfig cfg) {
		super(cfg);
	}
}
