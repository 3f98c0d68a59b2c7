/*
 * Stand-in for the listener of the vendor's audio capture library (audiorecord): see VoiceIntercom.
 */
package com.mm.android.audiorecord;

public interface IVoiceIntercomListener {
    /** One block of encoded voice: len bytes of buf from offset. */
    void onVoiceData(byte[] buf, int offset, int len);
}
