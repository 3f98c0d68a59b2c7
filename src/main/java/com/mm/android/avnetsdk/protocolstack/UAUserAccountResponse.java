/*
 * Parses user accounts into mMapAllUser, mapping each user name to a list of integers. Items after
 * the 32-byte header are separated by "&&". Each item needs at least five colon-separated fields:
 * the second is the name and the fifth a comma-separated list of numbers.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UAUserAccountResponse implements IPDU
{
    public Map<String, List<Integer>> mMapAllUser = new HashMap<String, List<Integer>>();

    @Override
    public byte[] Serialize()
    {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        Log.d("permission", "get UserAccount");
        if (buffer != null)
        {
            try
            {
                String nName;
                String parameters;
                String strHead = new String(buffer, 32, buffer.length - 32);
                String temp[] = strHead.split("&&");
                for (String str : temp)
                {
                    // For example, "1:guest:x:y:3, 4,5" maps "guest" to [3, 4, 5]; trim lets
                    // spaces follow the commas.
                    String[] strs = str.split(":");
                    nName = strs[1];
                    parameters = strs[4];

                    String[] para = parameters.split(",");
                    List<Integer> tempList = new LinkedList<Integer>();
                    for (String num : para)
                    {
                        tempList.add(Integer.parseInt(num.trim()));
                    }

                    // A repeated name replaces the earlier list.
                    mMapAllUser.put(nName, tempList);

                }
                return true;
            } catch (Exception e)
            {
                // Any malformed item stops parsing and returns false, while items parsed before it
                // stay in the map.
                e.printStackTrace();
            }

        }
        return false;
    }

}
