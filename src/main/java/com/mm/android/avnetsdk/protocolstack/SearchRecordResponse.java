/*
 * Parses record search results. The body after the 32-byte header is a packed array of fixed-size
 * records, and byte 16 of the header selects their layout. The native helper fills m_searchResult
 * in place.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import com.mm.android.avnetsdk.protocolstack.classstruct.DIRINFO2;

public class SearchRecordResponse implements IPDU
{
    public DIRINFO2[] m_searchResult       = null;

    @Override
    public byte[] Serialize()
    {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        Log.d("Search", "Deserialize start ");
        if(null == buffer || buffer.length < 32)
            return false;
        int nTotalLen = buffer.length;
        int tempCount = 0;
        // When byte 16 is 0x0f, struct size 6 and getDirInfo3 are used; otherwise size 5 and
        // getDirInfo. The count is the body length divided by the struct size, dropping any
        // partial tail; for example, a 100-byte struct and a 250-byte body give 2 entries.
        if (buffer[16] == 0x0f)
        {
            tempCount = (nTotalLen - 32) / NativeProtocolHelper.getStructSize(6);
            m_searchResult = new DIRINFO2[tempCount];
            NativeProtocolHelper.getDirInfo3(buffer, 32, (nTotalLen - 32), m_searchResult);
        } else
        {
            tempCount = (nTotalLen - 32) / NativeProtocolHelper.getStructSize(5);
            m_searchResult = new DIRINFO2[tempCount];
            NativeProtocolHelper.getDirInfo(buffer, 32, (nTotalLen - 32), m_searchResult);
        }

        // Logs every slot, so this assumes the helper filled each array element.
        for ( int i = 0; i < tempCount; i++ )
            Log.d("Search", m_searchResult[i].toString());
        Log.d("Search", "Deserialize end ");

        return true;    
    }
}
