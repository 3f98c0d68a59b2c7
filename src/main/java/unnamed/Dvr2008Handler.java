/*
 * Marks the site as a DVR and, once connected, names channels 1 to portNumber with the camera
 * label and the channel number, without asking the device.
 */
package unnamed;

import android.content.Context;

public class Dvr2008Handler extends BaseDvrHandler {
    public Dvr2008Handler(SiteConfig siteConfig) {
        super(siteConfig);
        siteConfig.setTechnology(DeviceType2.DVR);
    }

    @Override
    protected void setupChannels(Context context) {
        AppUtils.logInfo("G2008 DVR recuperer_nom_camera");
        if (!isConnected()) {
            return;
        }

        // Nom par défaut pour chaque canal
        for (int i = 1; i <= portNumber; i++) {
            channelNames.put(i, context.getString(R.string.camera) + " " + i);
        }
    }
}
