/*
 * Fills channelNames for an IP camera through the SDK once logged in. It reads the zero-channel
 * setting, then the picture settings of each channel from 1 to portNumber. The constructor also
 * marks the site as an IP camera. A failed SDK call logs the last error and leaves that channel
 * without a name.
 */
package unnamed;

import android.content.Context;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_PICCFG_V30;
import com.hikvision.netsdk.NET_DVR_ZEROCHANCFG;

public class Camera2013Handler extends HikvisionCamera {
    public Camera2013Handler(SiteConfig siteConfig) {
        super(siteConfig);
        siteConfig.setTechnology(DeviceType2.IP_CAMERA);
    }

    @Override
    protected void setupChannels(Context context) {
        AppUtils.logInfo("G2013 CameraIP recuperer_nom_camera");
        // Nothing is queried or named unless logged in.
        if (!isLoggedIn()) {
            return;
        }

        // Lecture de la configuration du canal zéro (commande 1102)
        NET_DVR_ZEROCHANCFG net_dvr_zerochancfg = new NET_DVR_ZEROCHANCFG();
        if (sdk.NET_DVR_GetDVRConfig(userId, 1102, 1, net_dvr_zerochancfg)) {
            zeroChannel = (net_dvr_zerochancfg.byEnable == 1) ? true : false;
            AppUtils.logInfo("Canal zero = " + zeroChannel);
            // Channel 0 gets its fixed label whenever the read succeeds, even when byEnable is not
            // 1.
            channelNames.put(0, context.getString(R.string.chaine_zero));
        } else {
            logLastError();
        }

        for (int i = 1; i <= portNumber; i++) {
            NET_DVR_PICCFG_V30 net_dvr_piccfg = new NET_DVR_PICCFG_V30();
            if (sdk.NET_DVR_GetDVRConfig(userId, HCNetSDK.NET_DVR_GET_PICCFG_V30, i, net_dvr_piccfg)) {
                String str_nomtmp = new String(net_dvr_piccfg.sChanName);
                // The name ends at the first NUL, or at the end of the string when there is none;
                // a padded "Porte\0\0" gives "Porte".
                int index0 = str_nomtmp.indexOf(0);
                int length = str_nomtmp.length();
                if (index0 == -1) {
                    index0 = length;
                }
                /* On enlève les caractères \0 de la fin
                 sur la chaine de caractères puis on stocke dans l'objet courant */
                String str_nom = str_nomtmp.substring(0, index0);
                // A blank name falls back to the channel label plus its number.
                if (str_nom.isEmpty()) {
                    str_nom = context.getString(R.string.canal) + " " + i;
                }
                channelNames.put(i, str_nom);
            } else {
                logLastError();
            }
        }
    }

}
