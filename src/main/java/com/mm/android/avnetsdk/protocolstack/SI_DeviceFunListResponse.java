/*
 * Parses a device capability list. The constructor seeds mFunMap with every known name set to 0.
 * Deserialize then sets a name to 1 when the reply lists it with a non-empty third field. It also
 * sets m_bHighVersion when a particular config marker appears in the text. Callers read both
 * public fields after Deserialize returns true.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

public class SI_DeviceFunListResponse implements IPDU
{
    public boolean                  m_bHighVersion = false;
    /**
     * Values are only ever 0 or 1, and names outside funNames are never added. Entries set to 1
     * are not reset by a later Deserialize call.
     */
    public HashMap<String, Integer> mFunMap        = new HashMap<String, Integer>();

    /**
     * The names are upper case because item names are upper-cased before lookup; a name with
     * lower-case letters here could never match.
     */
    private String[] funNames = {"FTP",
            "SMTP",
            "NTP",
            "AUTOMAINTAIN",
            "VIDEOCOVER",
            "AUTOREGISTER",
            "DHCP",
            "UPNP",
            "COMMSNIFFER",
            "NETSNIFFER",
            "BURN",
            "VIDEOMATRIX",
            "AUDIODETECT",
            "STORE POSITION",
            "IPS SEARCH",
            "SNAP",
            "DEFAULTQUERY",
            "SHOWQUALITY",
            "CONFIGIMPORTEXPORT",
            "LOG",
            "SCHEDULE",
            "NWDEVTYPE",
            "IMPORTANTRECID",
            "ACFCONTROL",
            "ENCODE OPTION",
            "DAVINCIMODULE",
            "DAHUA.GPS",
            "DAHUA.MULTINET",
            "DAHUA.A4.9",
            "DAHUA.DEVICE.RECORD.GENERAL",
            "DAHUA_CONFIG",
            "HIDEFUNC",
            "DISKDAMAGELEVEL",
            "PLAYBACKSPEEDCONTROL",// 回放速度控制
            "HOLIDAYSCHEDULE",
            "INTELATMPARSER",
            "BACKUPVIDEOEXTFORMAT",
    };

    public SI_DeviceFunListResponse()
    {
        for (int i = 0; i < funNames.length; i++)
        {
            mFunMap.put(funNames[i], 0);
        }
    }

    @Override
    public byte[] Serialize()
    {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        // Reset first so that a rejected or repeated call does not keep a flag from earlier input.
        m_bHighVersion = false;
        if (buffer == null || buffer.length < 32)
        {
            return false;
        }
        int nTotalLen = buffer.length;

        String strFunList = null;
        try
        {
            // The text runs from the end of the 32-byte header to the end of the buffer.
            strFunList = new String(buffer, 32, nTotalLen - 32, "utf-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // This is a case-sensitive search, unlike the map lookup below, which upper-cases the item
        // name.
        if(-1 != strFunList.indexOf("Dahua_Config"))
        {
            m_bHighVersion = true;
        }
        
        // Only text containing "&&" is parsed, so a body holding a single item marks nothing.
        if (strFunList != null && strFunList.contains("&&"))
        {
            String[] arrayStr = strFunList.split("&&");
            for (int i = 0; i < arrayStr.length; i++)
            {
                // For example, "ftp:a:b" splits into three parts with a non-empty third, so "FTP"
                // is set to 1. "ftp:a" has only two parts and is ignored.
                String[] item = arrayStr[i].split(":");
                if (item.length > 2 && null != item[2] && !item[2].equals(""))
                {
                    String temp = item[0].toUpperCase(Locale.US);
                    if (mFunMap.containsKey(temp))
                    {
                        mFunMap.put(temp, 1);
                    }

                }
            }

        }

        return true;
    }
}
