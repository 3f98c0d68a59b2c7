/*
 * Reads NVR IP channel names and maps the app's channel numbers onto device channel numbers, where
 * IP channels start at 33. After login, setupChannels reads the zero channel setting, then the IP
 * channel table, then the picture configuration of each enabled entry. Names are keyed by table
 * index plus one, and the overridden playback, start, resolution, zoom and search calls add 32, so
 * key k reaches device channel k+32.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.hikvision.netsdk.NET_DVR_IPPARACFG_V31;
import com.hikvision.netsdk.NET_DVR_PICCFG_V30;
import com.hikvision.netsdk.NET_DVR_ZEROCHANCFG;

import java.util.Calendar;

public class NvrChannelNames extends ChannelOffsetBase {

    public NvrChannelNames(SiteConfig site) {
        super(site);
        site.setTechnology(DeviceType2.NVR);
    }

    @Override
    protected void setupChannels(Context context) {
        int i;

        AppUtils.logInfo("G2013 NVR recuperer_nom_camera");

        if (!isLoggedIn())
            return;

        //type de numerotation
        NET_DVR_ZEROCHANCFG dvrConfig = new NET_DVR_ZEROCHANCFG();
        // 1102: zero channel configuration
        if (sdk.NET_DVR_GetDVRConfig(userId, 1102, 1, dvrConfig)) {

            if (dvrConfig.byEnable == 1)
                zeroChannel = true;
            else
                zeroChannel = false;

            AppUtils.logInfo("Canal zero = " + zeroChannel);
            // As on the DVR, key 0 is labelled whenever the zero channel setting is read, whatever
            // byEnable holds.
            channelNames.put(0,context.getString(R.string.chaine_zero));

        } else
            logLastError();

        //IPPARA_COMMAND
        int paramIpAccess = 1060;
        NET_DVR_IPPARACFG_V31 m_ipaccess = new NET_DVR_IPPARACFG_V31();

        if (!sdk.NET_DVR_GetDVRConfig(userId, paramIpAccess, 0, m_ipaccess))
            logLastError();

        // Index i in the table is device channel 33 + i. Only entries with byEnable 1 are read, so
        // disabled slots leave gaps in the keys.
        for (i = 0; i < m_ipaccess.struIPChanInfo.length; i++) {

            if (m_ipaccess.struIPChanInfo[i].byEnable==1) {

                NET_DVR_PICCFG_V30 pipCfgV30 = new NET_DVR_PICCFG_V30();
                // 1002: picture configuration of the channel, IP channels start at 33
                if (sdk.NET_DVR_GetDVRConfig(userId, 1002, 33 + i, pipCfgV30)) {
                    String cameraName = new String(pipCfgV30.sChanName);
                    cameraName = cameraName.substring(0, cameraName.indexOf('\0') == -1 ? cameraName.length() : cameraName.indexOf('\0'));

                    if (cameraName.isEmpty()) {
                        // An unnamed channel gets the IP camera label plus its key; for example,
                        // table index 2 gives key and label number 3 and device channel 35.
                        cameraName = context.getResources().getString( R.string.camera_IP) + " " + (i + 1);
                    }

                    channelNames.put(i + 1,cameraName);
                } else
                    logLastError();

            }
        }

    }

    @Override
    public void startPlayback(Context context, int channel, StreamTier streamTier, View surface, TypedCallback<Object> callback) {
        // Channel 0 stays 0 for the zero channel; the others shift, so 1 becomes 33.
        super.startPlayback(context, channel == 0? 0 : channel+32, streamTier, surface, callback);
    }

    @Override
    public void startChannel(Context context, int channel, CompassDirection direction, boolean useAudio, int resolution) {
        AppUtils.logInfoTagged("debug_2013 nvr"," PTZ  numCanal="+ channel+" ");
        // When set, the offset replaces the requested channel before the shift; for example,
        // channel 2 with no offset starts device channel 34.
        channel = (offset != null ? offset : channel)+32;
        super.startChannel(context, channel, direction, useAudio, resolution);
    }

    @Override
    public void setResolution(Context context, int channel, int resolution) {
        super.setResolution(context, channel+32, resolution);
    }

    @Override
    public void setZoom(Context context, int channel, int value) {
        super.setZoom(context, channel+32, value);
    }

    @Override
    public void searchRecords(Context context, int channel, Calendar from, Calendar to, ExtendedCallback<Void> callback) {
        super.searchRecords(context, channel+32, from, to, callback);
    }


}
