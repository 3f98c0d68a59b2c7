/*
 * Parses the audio formats a device reports, handing the payload after the 32-byte header to a
 * native helper.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import com.mm.android.avnetsdk.param.AV_Audio_Format;

public class AudioFormatResponse implements IPDU {
    public final int MAX_AUDIO_FORMAT_COUNT = 10;

    public AV_Audio_Format m_audioFormat[] = null;
    public int m_audioFormatCount = 0;

    /**
     * All ten slots are allocated up front and passed, with the limit, to the native helper.
     */
    public AudioFormatResponse() {
        m_audioFormat = new AV_Audio_Format[MAX_AUDIO_FORMAT_COUNT];
        for (int i = 0; i < MAX_AUDIO_FORMAT_COUNT; ++i) {
            m_audioFormat[i] = new AV_Audio_Format();
        }
    }

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] recvBuf) {
        Log.d("talk", "AudioFormat deserialize start");

        int nHeaderLen = 32;
        if (recvBuf == null || recvBuf.length < nHeaderLen) {
            return false;
        }
        // The helper's return value becomes the count of valid entries; it gets offset 32 and
        // length recvBuf.length - 32, so an exactly 32-byte reply passes a zero length.
        m_audioFormatCount = NativeProtocolHelper.getTalkFormat(recvBuf, nHeaderLen, recvBuf.length - nHeaderLen, m_audioFormat, MAX_AUDIO_FORMAT_COUNT);

        Log.d("talk", "AudioFormat deserialize end");

        return true;
    }
}
