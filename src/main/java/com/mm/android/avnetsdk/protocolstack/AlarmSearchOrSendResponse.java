/*
 * Parses an alarm reply of at least 32 bytes: a byte 8 of 0 or 1 fills mAlarmInfo with alarm
 * states, 5 fills mAlarmTrriger with per-output trigger modes, and any other value returns true
 * with nothing filled.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AlarmSearchOrSendResponse implements IPDU {
    public int mAlarmOutChannelCount;
    public Afk_alarm_trriger_mode_s mAlarmTrriger;
    public Afk_alarm_info_s mAlarmInfo;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] recvBuf) {
        if (recvBuf == null || recvBuf.length < 32) {
            return false;
        }

        if ((recvBuf[8] == 0) || (recvBuf[8] == 1)) {
            mAlarmInfo = new Afk_alarm_info_s();
            mAlarmInfo.bInput = (recvBuf[8] == 0);

            //支持报警联动？
            mAlarmInfo.bSupportTriggerMode = (recvBuf[10] != 0);
            //是否有报警信息
            if (recvBuf[9] == 0) {
                // Up to 20 state bytes are read from offset 12, and a byte equal to 2 ends the
                // list early, setting count to its index while the array stays 20 long. Example:
                // bytes 1, 0, 2 give count 2 and states 1, 0.
                mAlarmInfo.state = new byte[mAlarmInfo.count = 20];

                for (int i = 0; i < 20; i++) {
                    if (recvBuf[12 + i] == 2) {
                        mAlarmInfo.count = i;
                        return true;
                    }
                    mAlarmInfo.state[i] = recvBuf[12 + i];
                }
            }
        } else if (recvBuf[8] == 5) {
            // mAlarmOutChannelCount must be set by the caller before Deserialize, since the reply
            // is not read for a count; it is rejected when negative or larger than the bytes after
            // offset 12.
            if (mAlarmOutChannelCount < 0 || mAlarmOutChannelCount > recvBuf.length - 12) {
                return false;
            }
            mAlarmTrriger = new Afk_alarm_trriger_mode_s();
            mAlarmTrriger.channel_count = mAlarmOutChannelCount;
            mAlarmTrriger.trriger_mode = new byte[mAlarmOutChannelCount];

            for (int i = 0; i < mAlarmOutChannelCount; i++) {
                // Device value 0 becomes 1, 1 becomes 2, 2 becomes 0 and anything else becomes 2.
                switch (recvBuf[12 + i]) {
                    case 0x0:
                        mAlarmTrriger.trriger_mode[i] = 1;
                        break;
                    case 0x1:
                        mAlarmTrriger.trriger_mode[i] = 2;
                        break;
                    case 0x2:
                        mAlarmTrriger.trriger_mode[i] = 0;
                        break;
                    default:
                        mAlarmTrriger.trriger_mode[i] = 2;
                }

            }
        }

        return true;
    }
}
