/*
 * Builds a 32-byte alarm query or control packet with the type at byte 8 and, for type 6, one mode
 * byte per channel from offset 12.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AlarmSearchOrSendRequest implements IPDU {
    private int type;
    private byte[] mode;

    @Override
    public byte[] Serialize() {
        byte[] data = new byte[32];
        //magic code
        data[0] = '#';

        data[8] = (byte) type;

        // For type 6, mode must be set and hold at most 20 entries; each 0 becomes 2 and every
        // other value becomes 1, so modes {0, 1, 2} give bytes 2, 1, 1.
        if (type == 6) {
            for (int i = 0; i < (mode.length); i++) {
                switch (mode[i]) {
                    case 0x0:
                        data[12 + i] = 2;
                        break;
                    case 0x1:
                        data[12 + i] = 1;
                        break;
                    case 0x2:
                        data[12 + i] = 1;
                        break;
                    default:
                        data[12 + i] = 1;
                }
            }

        }

        return data;
    }

    @Override
    public boolean Deserialize(byte[] recvBuf) {

        return false;
    }

    public void setType(int type) {
        this.type = type;

    }

    public void setMode(byte[] mode) {
        this.mode = mode;

    }
}
