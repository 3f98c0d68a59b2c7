/*
 * Builds a 32-byte alarm-output control packet whose bytes 0 and 8 depend on the type, with one
 * control byte per output from offset 12.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.util.Arrays;

@SuppressWarnings("StatementWithEmptyBody")
public class AlarmOutSendRequest implements IPDU {

    private int alarmId, controlflag, type;

    @Override
    public byte[] Serialize() {
        byte[] data = new byte[32];

        if (type == 1) {
            data[0] = '#';

            data[8] = 2;
        } else if (type == 2) {
            data[0] = 27;

            data[8] = 0;
        } else if (type == 5) {
            data[0] = 27;

            data[8] = (byte) 0x65;
        }
        // Bytes 12 to 19 all get 2, then the byte at 12 + alarmId is overwritten with the control
        // flag; alarmId must be 0 to 19 to stay inside the 32 bytes. Types other than 1, 2 or 5
        // leave bytes 0 and 8 zero.
        Arrays.fill(data, 12, 20, (byte) 2);
        data[12 + alarmId] = (byte) controlflag;

        return data;
    }

    @Override
    public boolean Deserialize(byte[] recvBuf) {

        return false;
    }

    public void setType(int type) {
        this.type = type;

    }

    public void setControlflag(int controlflag) {
        this.controlflag = controlflag;

    }

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;

    }
}
