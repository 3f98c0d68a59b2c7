/*
 * Stand-in for the vendor's audio capture library (audiorecord): records the microphone through
 * android.media.AudioRecord and hands each 40 ms block to the listener, encoded as asked (8 or 16 bit
 * PCM, or G.711 A-law / mu-law from 16-bit samples). One capture at a time.
 */
package com.mm.android.audiorecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mm.android.avplaysdk.AVPlaySDK;

public class VoiceIntercom {
    private static VoiceIntercom instance;

    private volatile boolean running;
    private Thread thread;

    public static synchronized VoiceIntercom instance() {
        if (instance == null) {
            instance = new VoiceIntercom();
        }
        return instance;
    }

    /** Returns false when a capture already runs or the microphone can't be opened. */
    public synchronized boolean start(final IVoiceIntercomListener listener, AVPlaySDK.SAMPLE_PERSEC rate,
            AVPlaySDK.BIT_PERSAMPLE bits, AVPlaySDK.CHANNEL channel, final AVPlaySDK.AUDIO_ENC_TYPE enc) {
        if (running) {
            return false;
        }
        int sampleRate = rate == AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_16000 ? 16000 : 8000;
        final int samples = sampleRate / 25;
        final AudioRecord record;
        try {
            int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, samples * 4));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return false;
            }
            record.startRecording();
        } catch (RuntimeException e) {
            return false;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                short[] pcm = new short[samples];
                byte[] out = new byte[samples * 2];
                while (running) {
                    int n = record.read(pcm, 0, samples);
                    if (n <= 0) {
                        continue;
                    }
                    listener.onVoiceData(out, 0, encode(pcm, n, enc, out));
                }
                record.stop();
                record.release();
            }
        }, "VoiceIntercom");
        thread.start();
        return true;
    }

    public boolean stop() {
        Thread t;
        synchronized (this) {
            if (!running) {
                return false;
            }
            running = false;
            t = thread;
            thread = null;
        }
        try {
            t.join(1000);
        } catch (InterruptedException ignored) {
        }
        return true;
    }

    /** Encodes n samples into out and returns the byte count. */
    static int encode(short[] pcm, int n, AVPlaySDK.AUDIO_ENC_TYPE enc, byte[] out) {
        for (int i = 0; i < n; i++) {
            switch (enc) {
                case AET_PCM16:
                    out[2 * i] = (byte) pcm[i];
                    out[2 * i + 1] = (byte) (pcm[i] >> 8);
                    break;
                case AET_PCM8:
                    out[i] = (byte) ((pcm[i] >> 8) + 128);
                    break;
                case AET_G711A:
                    out[i] = alaw(pcm[i]);
                    break;
                default:
                    out[i] = ulaw(pcm[i]);
                    break;
            }
        }
        return enc == AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16 ? 2 * n : n;
    }

    /** G.711 A-law of a 16-bit sample. */
    static byte alaw(short sample) {
        int v = sample >> 3;
        int mask = 0xD5;
        if (v < 0) {
            mask = 0x55;
            v = -v - 1;
        }
        int seg = segment(v, 0x20);
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int a = (seg << 4) | ((seg < 2 ? v >> 1 : v >> seg) & 0x0F);
        return (byte) (a ^ mask);
    }

    /** G.711 mu-law of a 16-bit sample. */
    static byte ulaw(short sample) {
        int v = sample >> 2;
        int mask = 0xFF;
        if (v < 0) {
            mask = 0x7F;
            v = -v;
        }
        v = Math.min(v, 8159) + 33;
        int seg = segment(v, 0x40);
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        return (byte) (((seg << 4) | ((v >> (seg + 1)) & 0x0F)) ^ mask);
    }

    /** The first segment i (0..7) whose end (firstEnd << i) - 1 holds v, or 8. */
    private static int segment(int v, int firstEnd) {
        int seg = 0;
        while (seg < 8 && v > (firstEnd << seg) - 1) {
            seg++;
        }
        return seg;
    }
}
