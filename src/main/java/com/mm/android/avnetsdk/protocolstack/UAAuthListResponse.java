/*
 * Parses a permission list into two maps keyed by channel, one for monitor rights and one for
 * replay rights. The constructor creates both maps, so Deserialize can fill them without null
 * checks. Items are separated by "&&" and look like number:name or number:name_index. Any parse
 * exception makes Deserialize return false, but entries added before the failure are kept.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class UAAuthListResponse implements IPDU
{
    /**
     * Each inner map uses a zero-based channel index, or -1 when the item has no index, as key;
     * the value is the item's leading number.
     */
    public Map<AuthType, Map<Integer, Integer>> m_mapAuth     = new HashMap<AuthType, Map<Integer, Integer>>();

    public UAAuthListResponse()
    {
        Map<Integer, Integer> mapMonitor = new HashMap<Integer, Integer>();
        Map<Integer, Integer> mapReplay = new HashMap<Integer, Integer>();

        m_mapAuth.put(AuthType.MONITOR, mapMonitor);
        m_mapAuth.put(AuthType.REPLAY, mapReplay);
    }

    @Override
    public byte[] Serialize()
    {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        Log.d("permission", "get AuthList");
        int nTotalLen = buffer.length;
        try
        {
            // Decodes the body after the 32-byte header with the platform default charset.
            String str = new String(buffer, 32, nTotalLen - 32);
            String[] strArr = str.split("&&");
            
            for (String strTemp : strArr)
            {
                // "Monitor" is tested first, so an item containing both words goes to the monitor
                // map.
                if (strTemp.contains("Monitor"))
                {
                    String[] strTemps = strTemp.split(":");
                    if (strTemp.contains("_"))
                    {
                        // For example, "12:Monitor_03" gives strTemps ["12", "Monitor_03"] and
                        // index "03", so key 2 maps to 12.
                        String[] strIndex = strTemps[1].split("_");
                        m_mapAuth.get(AuthType.MONITOR).put(Integer.parseInt(strIndex[1]) - 1, Integer.parseInt(strTemps[0]));
                    } else
                    {
                        // For example, "5:Monitor" stores key -1 with value 5.
                        m_mapAuth.get(AuthType.MONITOR).put(-1, Integer.parseInt(strTemps[0]));
                    }
                } else if (strTemp.contains("Replay"))
                {
                    String[] strTemps = strTemp.split(":");
                    if (strTemp.contains("_"))
                    {
                        String[] strInsex = strTemps[1].split("_");
                        m_mapAuth.get(AuthType.REPLAY).put(Integer.parseInt(strInsex[1]) - 1, Integer.parseInt(strTemps[0]));
                    } else
                    {
                        m_mapAuth.get(AuthType.REPLAY).put(-1, Integer.parseInt(strTemps[0]));
                    }
                }

            }
            return true;

        } catch (Exception e)
        {
            // A malformed number or a missing field ends parsing here and leads to a false return.
            e.printStackTrace();
        }
        return false;
    }
}
