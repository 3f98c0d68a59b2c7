/*
 * Builds a text request asking the device to add a passive control connection, carrying the
 * transaction ID and connect protocol 0. The text follows a 32-byte binary header whose first byte
 * is a constant and whose offset 4 holds the text length.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class SessionRequest implements IPDU
{
    private int transactionId;

    public SessionRequest(int transactionId)
    {
        this.transactionId = transactionId;
    }

    @Override
    public byte[] Serialize()
    {
        String text = String
                .format("TransactionID:%d\r\nMethod:AddObject\r\nParameterName:Dahua.Device.Network.ControlConnection.Passive\r\nConnectProtocol:%d\r\n\r\n",
                        transactionId, 0);
        int len = text.length();

        byte[] buffer = new byte[32 + len];
        buffer[0] = (byte) 0xF4;
        // Copies len bytes of the default-charset encoding into the buffer right after the header.
        System.arraycopy(text.getBytes(), 0, buffer, 32, text.length());
        ExtByte.DWORD(buffer, 4, len);

        return buffer;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {
        return false;
    }
}
