/*
 * Parses a reply made of "Key:Value" lines separated by CRLF into mMap. The whole buffer is
 * decoded, with no header skipped, using ISO-8859-1 so that each byte becomes one character.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SessionResponse implements IPDU
{
    public HashMap<String, String> mMap = new HashMap<String, String>();

    @Override
    public byte[] Serialize()
    {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        String str = null;
        try
        {
            str = new String(buffer, 0, buffer.length, "ISO-8859-1");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return false;
        }
        String[] arrayStr = str.split("\r\n");
        for (int i = 0; i < arrayStr.length; i++)
        {
            // Only the text between the first and second colon is kept: "Key:a:b" stores "a".
            // Lines without a colon, such as the blank terminator, are skipped, and a repeated key
            // keeps its last value.
            String[] temp = arrayStr[i].split(":");
            if (temp.length < 2)
            {
                continue;
            }
            String key = temp[0];
            String value = temp[1];
            mMap.put(key, value);
        }

        return true;
    }
}
