/*
 * Builds a request that sets the device configuration named MobilePushNotification. Serialize
 * gathers the public fields into nested JSON, encodes it as UTF-8 and places it after a 32-byte
 * binary header. The caller must fill the fields, through the constructor or directly, before
 * calling Serialize. The session bytes feed both the JSON session number and the header.
 * Deserialize is not used for this message and returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushSetRequest implements IPDU
{
    /**
     * Written twice: as the JSON "id" and as the header field at offset 8.
     */
    public int                    m_nSequenceID;
    /**
     * Must hold at least four bytes, because Serialize reads an int from offset 0 and copies bytes
     * 0 to 3 into the header.
     */
    public byte[]                 m_session;

    public String                 m_registerId;
    public long                   m_periodOfValidity;
    public String                 m_email;
    public String                 m_passWord;
    public String                 m_strAuthServerAddr;
    public int                    m_nAuthServerPort;
    public String                 m_strPushServerAddr;
    public int                    m_nPushServerPort;
    public String                 m_strDevName;
    public String                 m_strDevID;

    /**
     * Maps each subscription code to its list of indexes; each entry becomes one element of the
     * "Subscribes" array.
     */
    public HashMap<String, ArrayList<Integer>>   m_pushList;

    /**
     * Only the push list is created here; every other field keeps its default until the caller
     * assigns it.
     */
    public PushSetRequest()
    {
        m_pushList = new HashMap<String, ArrayList<Integer>>();
    }

    /**
     * Server addresses, ports, device name and device ID are not set here and must be assigned
     * separately before Serialize.
     */
    public PushSetRequest(String registerId,long periodOfValidity,String email,String passWord,
                          HashMap<String, ArrayList<Integer>> pushList,int nSequenceID, byte[] session)
    {
        m_nSequenceID = nSequenceID;
        m_session     = session;

        m_registerId  = registerId;
        m_periodOfValidity = periodOfValidity;
        m_email = email;
        m_passWord = passWord;
        m_pushList = pushList;
    }

    @Override
    public byte[] Serialize() {
        JSONObject json = null;
        try {
            JSONObject table = new JSONObject();
            table.put("ServerType", "Android");
            table.put("PeriodOfValidity",m_periodOfValidity);
            table.put("AuthServerAddr",m_strAuthServerAddr);
            table.put("AuthServerPort",m_nAuthServerPort);
            table.put("PushServerAddr",m_strPushServerAddr);
            table.put("PushServerPort",m_nPushServerPort);
            table.put("User",m_email);
            table.put("Password",m_passWord);
            table.put("Certificate","");
            table.put("SecretKey","");
            table.put("DevName",m_strDevName);
            table.put("DevID",m_strDevID);

            JSONArray jsonArray = new JSONArray();
            // HashMap iteration order is unspecified, so the order of the "Subscribes" elements is
            // not guaranteed to match insertion order.
            Iterator iter = m_pushList.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry   = (Map.Entry) iter.next();
                Object    key     = entry.getKey();
                ArrayList value     = (ArrayList) entry.getValue();
                JSONObject tmp = new JSONObject();
                tmp.put("Code",key);
                // For example, a key mapped to [0, 2] produces {"Code": key, "Indexs": [0, 2]}.
                tmp.put("Indexs",new JSONArray(value));

                jsonArray.put(tmp);
            }

            table.put("Subscribes",jsonArray);

            JSONObject jsonTable = new JSONObject();
            // The whole settings object is nested under the register ID as its key.
            jsonTable.put(m_registerId,table);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("table",jsonTable);
            jsonParam.put("name","MobilePushNotification");
            jsonParam.put("channel",-1);

            // The first four session bytes are read as a little-endian int; for example, bytes 01
            // 00 00 00 give 1.
            ByteBuffer buffer = ByteBuffer.wrap(m_session);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            int nSession = buffer.getInt(0);

            json = new JSONObject();
            json.put("params", jsonParam);
            json.put("method", "configManager.setConfig");
            json.put("id", m_nSequenceID);
            json.put("session", nSession);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        try {
            String strSetConfig = json.toString();

            byte[] btSetConfig = strSetConfig.getBytes("utf-8");

            // The header takes bytes 0 to 31: the body length is at offsets 4 and 16, the sequence
            // at 8 and the raw session bytes at 24 to 27. Bytes not written stay zero.
            byte[] buf = new byte[32 + btSetConfig.length];
            buf[0] = (byte) 0xf6;
            ExtByte.DWORD(buf, 4, btSetConfig.length);//extlen
            ExtByte.DWORD(buf, 8, m_nSequenceID);//seq
            ExtByte.DWORD(buf, 16, btSetConfig.length);//data len
            System.arraycopy(m_session, 0, buf, 24, 4);
            System.arraycopy(btSetConfig, 0, buf, 32, btSetConfig.length);

            return buf;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean Deserialize(byte[] buffer) {
        return false;
    }
}
