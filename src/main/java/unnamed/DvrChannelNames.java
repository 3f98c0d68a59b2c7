/*
 * Reads DVR channel names from the device into channelNames and starts channels using the stored
 * offset. The constructor marks the site as DVR. setupChannels needs a logged-in session; it first
 * reads the zero channel setting, then one picture configuration per analog channel, so names are
 * keyed 1 to portNumber.
 */
package unnamed;

import android.content.Context;

import com.hikvision.netsdk.NET_DVR_PICCFG_V30;
import com.hikvision.netsdk.NET_DVR_ZEROCHANCFG;

/**
 * Channel names for a DVR. Analog channels use device numbers 1 to portNumber, and each name is
 * stored under that same number.
 */
public class DvrChannelNames extends ChannelOffsetBase {

    public DvrChannelNames(SiteConfig site) {
        super(site);

        site.setTechnology(DeviceType2.DVR);

    }

    @Override
    protected void setupChannels(Context context) {

        AppUtils.logInfo("G2013 DVR recuperer_nom_camera");

        int channel;

        if (!isLoggedIn())
            return;

        NET_DVR_ZEROCHANCFG dvrConfig = new NET_DVR_ZEROCHANCFG();

        // 1102: zero channel configuration
        if (sdk.NET_DVR_GetDVRConfig(userId, 1102, 1, dvrConfig)) {

            if (dvrConfig.byEnable == 1)
                zeroChannel = true;
            else
                zeroChannel = false;


            AppUtils.logInfo("Canal zero = " + zeroChannel);
            // Key 0 gets the zero channel label whenever the setting is read, even if the zero
            // channel is disabled.
            channelNames.put(0,context.getString(R.string.chaine_zero));

        } else
            logLastError();



        for (channel = 1; channel <= portNumber; channel++) {

            NET_DVR_PICCFG_V30 pipCfgV30 = new NET_DVR_PICCFG_V30();

            // 1002: picture configuration of the channel
            if (sdk.NET_DVR_GetDVRConfig(userId, 1002, channel, pipCfgV30)) {
                String cameraName = new String(pipCfgV30.sChanName);
                // The name buffer is zero padded, so the text is cut at the first NUL; with no NUL
                // the whole decoded buffer is kept.
                cameraName = cameraName.substring(0, cameraName.indexOf('\0') == -1 ? cameraName.length() : cameraName.indexOf('\0'));

                if (cameraName.isEmpty()) {
                    cameraName = context.getString(R.string.camera) + " " + channel;
                }

                channelNames.put(channel,cameraName);
            } else
                logLastError();

        }



    }

    @Override
    public void startChannel(Context context, int channel, CompassDirection direction, boolean useAudio, int resolution) {
        AppUtils.logInfoTagged("debug_2013 dvr"," PTZ  numCanal="+ channel+" ");
        // When an offset is set it replaces every channel, not just 0; ChannelOffsetBase then
        // passes it on unchanged.
        super.startChannel(context, offset!=null?offset:channel, direction, useAudio, resolution);
    }


}
