/*
 * Abstract DVR base that passes the site configuration to G2008Device unchanged.
 */
package unnamed;

public abstract class BaseDvrHandler extends G2008Device {

    public BaseDvrHandler(SiteConfig siteConfig) {
        super(siteConfig);
    }

}
