/*
 * Video device that adds nothing to its parent beyond construction from config.
 */
package unnamed;

public class NvrDeviceSource  extends G2018VideoDevice {


    public NvrDeviceSource(SiteConfig config) {
        super(config);
    }

}
