/*
 * Copies the reply body after the 32-byte header into its own array and passes it to the native
 * helper. The helper returns the parsed capture entries, which are stored in m_frontCapture. A
 * buffer of exactly 32 bytes gives an empty body.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.ClassPrevideoCapture;

public class SI_FrontCaptureResponse implements IPDU
{
    public ClassPrevideoCapture[] m_frontCapture = null;
    @Override
    public byte[] Serialize()
    {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        if (buffer == null || buffer.length < 32)
        {
            return false;
        }
        int nLength = buffer.length - 32;
        byte[] body = new byte[nLength];
        System.arraycopy(buffer, 32, body, 0, nLength);
        m_frontCapture = NativeProtocolHelper.getPreCapture(body, body.length);

        return true;
    }

}
