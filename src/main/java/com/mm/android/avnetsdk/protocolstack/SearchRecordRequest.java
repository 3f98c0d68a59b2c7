/*
 * Builds a 32-byte record search query, extended by seven bytes for an end time when hasEndTime is
 * set. setParam must be called before Serialize, because Serialize reads startTime, and endTime
 * too when hasEndTime is set. Deserialize is unused and returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.utilty.ExtByte;

public class SearchRecordRequest implements IPDU
{

    private AV_Time startTime;

    private AV_Time endTime;

    private int channel;

    private int recordType;

    private int streamType = 0;

    private int sortMode = 0;

    private boolean hasEndTime;

    private boolean isLocked;

    @Override
    public byte[] Serialize() // 写数据
    {
        // For example, with an end time the buffer is 39 bytes: the end time fills offsets 32 to
        // 38 and the extension length 7 goes at offset 4.
        int total = 32 + (hasEndTime ? 7 : 0);
        byte[] buffer = new byte[total];
        byte channelValue = 0;

        buffer[0] = (byte) 0xA5;

        // Channel 255 is passed through unchanged; any other channel is sent one-based, so channel
        // 0 becomes 1.
        if (channel == 255)
        {
            channelValue = (byte) channel;
        } else
        {
            channelValue = (byte) (channel + 1);
        }
        buffer[8] = channelValue;

        // search window start time
        ExtByte.SHORT(buffer, 9, startTime.nYear);
        // The year takes offsets 9 and 10 through ExtByte.SHORT; month through second are each
        // truncated to one byte at offsets 11 to 15.
        buffer[11] = (byte) startTime.nMonth;
        buffer[12] = (byte) startTime.nDay;
        buffer[13] = (byte) startTime.nHour;
        buffer[14] = (byte) startTime.nMinute;
        buffer[15] = (byte) startTime.nSecond;

        buffer[16] = (byte) recordType;

        buffer[17] = (byte) streamType;

        buffer[19] = (byte) sortMode;

        // Record type 9 is not sent as is: byte 16 becomes 0 when locked or 6 otherwise, and byte
        // 25 is set to 0x10 in both cases.
        if (recordType == 9)
        {
            if (isLocked)
            {
                buffer[16] = (byte) 0;
                buffer[25] = (byte) 0x10;
            } else
            {
                buffer[16] = (byte) 6;
                buffer[25] = (byte) 0x10;
            }

        }

        if (hasEndTime)
        {
            ExtByte.DWORD(buffer, 4, 7);
            ExtByte.SHORT(buffer, 32, endTime.nYear);
            buffer[34] = (byte) endTime.nMonth;
            buffer[35] = (byte) endTime.nDay;
            buffer[36] = (byte) endTime.nHour;
            buffer[37] = (byte) endTime.nMinute;
            buffer[38] = (byte) endTime.nSecond;

            // With an end time, byte 16 is always 6, replacing both the record type and the type-9
            // mapping above.
            buffer[16] = (byte) 0x06;
        }

        return buffer;
    }

    @Override
    public boolean Deserialize(byte[] buffer)
    {

        return false;
    }

    /**
     * Stores the values without checking them; a null startTime only fails later, in Serialize.
     */
    public void setParam(AV_Time startTime, AV_Time endTime, int channel,
                         int recordType, int streamType, int sortMode, boolean hasEndTime,
                         boolean isLocked)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        this.channel = channel;
        this.recordType = recordType;
        this.streamType = streamType;
        this.sortMode = sortMode;
        this.hasEndTime = hasEndTime;
        this.isLocked = isLocked;
    }
}
