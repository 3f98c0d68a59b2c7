/*
 * Builds a 72-byte picture capture request: a 32-byte header whose DWORD at offset 4 gives the
 * payload length, then DWORD fields from offset 32 for channel, quality, image size, mode,
 * interval and command serial. The setters only store values; Serialize reads them each time it
 * runs and recomputes modeFlag from mode.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class CapturePictureRequest implements IPDU {

    private int modeFlag;
    private int type, channelId, quality, imageSize, mode, interSnap, cmdSerial;

    @Override
    public byte[] Serialize() {
        byte[] data = new byte[72];
        //magic code
        data[0] = 0x11;

        data[0x1C] = 10;

        //length
        ExtByte.DWORD(data, 4, data.length - 32);

        type = 1;
        if (type == 0) {
            if (mode != -1) {
                data[8 + channelId] = 1;
            } else {
                data[8 + channelId] = 0;
            }

            ExtByte.DWORD(data, 32, channelId);
            ExtByte.DWORD(data, 36, quality);
            ExtByte.DWORD(data, 40, imageSize);
            ExtByte.DWORD(data, 44, mode);
            ExtByte.DWORD(data, 48, interSnap);
            ExtByte.DWORD(data, 52, cmdSerial);
        } else {
            // modeFlag is 1 for any mode except -1, which gives 0; with the other fields it forms
            // seven DWORDs at offsets 32 to 59, leaving bytes 60 to 71 zero.
            if (mode != -1) {
                modeFlag = 1;
            } else {
                modeFlag = 0;
            }

            ExtByte.DWORD(data, 32, channelId);
            ExtByte.DWORD(data, 36, quality);
            ExtByte.DWORD(data, 40, imageSize);
            ExtByte.DWORD(data, 44, mode);
            ExtByte.DWORD(data, 48, interSnap);
            ExtByte.DWORD(data, 52, cmdSerial);
            ExtByte.DWORD(data, 56, modeFlag);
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

    public void setChannelId(int channelId) {
        this.channelId = channelId;

    }

    public void setQuality(int quality) {
        this.quality = quality;

    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;

    }

    public void setMode(int mode) {
        this.mode = mode;

    }

    public void setInterSnap(int interSnap) {
        this.interSnap = interSnap;

    }

    public void setCmdSerial(int cmdSerial) {
        this.cmdSerial = cmdSerial;

    }
}
