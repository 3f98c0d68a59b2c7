/*
 * Builds the request that deletes a push notification registration. It is a JSON call to
 * configManager.deleteConfig naming MobilePushNotification plus the registration id, with the
 * sequence id and the session as an int. The UTF-8 JSON follows a 32-byte header with type 0xF6,
 * the body length at offsets 4 and 16, the sequence at 8 and the raw session bytes at 24 to 27.
 * Serialize returns null if building or encoding the JSON fails.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 取消推送，删除推送配置
public class PushDelRequest implements IPDU {
    public int m_nSequenceID;
    public String m_strRegisterId;
    public byte[] m_session;

    public PushDelRequest() {

    }

    /**
     * m_session must hold at least four bytes; Serialize reads them both as an int and as raw
     * bytes.
     */
    public PushDelRequest(String strRegisterId, byte[] pnSession, int nSequenceID) {
        m_strRegisterId = strRegisterId;
        m_session = pnSession;
        m_nSequenceID = nSequenceID;
    }

    @Override
    public boolean Deserialize(byte[] pBuffer) {
        return false;
    }

    @Override
    public byte[] Serialize() {

        /*
        {"id":1,"method":"configManager.deleteConfig",
            "params":{"name":"MobilePushNotification.<registerId>",
                        "options":[]}
            ,"session":8}
         */

        JSONObject params = null;
        JSONObject jsonObject = new JSONObject();
        try {
            params = new JSONObject();
            params.put("name", "MobilePushNotification." + m_strRegisterId);
            params.put("options", new JSONArray());
            jsonObject.put("id", m_nSequenceID);
            jsonObject.put("method", "configManager.deleteConfig");
            jsonObject.put("params", params);
            // The first four session bytes are read little-endian, so bytes 08 00 00 00 give
            // session 8, matching the sample above.
            ByteBuffer sessionBuf = ByteBuffer.wrap(m_session);
            sessionBuf.order(ByteOrder.LITTLE_ENDIAN);
            jsonObject.put("session", sessionBuf.getInt());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        byte[] msg = null;
        try {
            msg = jsonObject.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 包总长度
        int nTotalLen = msg.length + ProtocolDefine.HEADER_SIZE;
        // Lengths here count UTF-8 bytes, not characters, so non-ASCII registration ids are sized
        // by their encoded length.
        byte[] data = new byte[nTotalLen];

        // 标识符
        data[0x00] = (byte)0xF6;

        // 负载长度
        ExtByte.DWORD(
                data, 0x04,
                msg.length
        );

        // 包序号
        ExtByte.DWORD(
                data, 0x08,
                m_nSequenceID
        );

        // data区长度
        ExtByte.DWORD(
                data, 0x10,
                msg.length
        );

        // The same four session bytes go into the header unchanged.
        System.arraycopy(
                m_session, 0,
                data, 0x18,
                4
        );

        System.arraycopy(
                msg, 0,
                data, ProtocolDefine.HEADER_SIZE,
                msg.length
        );

        return data;
    }
}
