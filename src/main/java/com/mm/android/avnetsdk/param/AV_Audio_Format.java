/*
 * Describes one audio encoding as an encode type, a sample rate and a bit depth, with constants
 * for the known encode types, depths and an 8000 rate, plus field-wise comparison and a text form.
 */
package com.mm.android.avnetsdk.param;

/*
-----------------------------------------------
    AV_Audio_Format：音频编码信息
-----------------------------------------------
*/
public class AV_Audio_Format {
    public static final int AT_ENCODE_FORMAT_PCM = 1;    // PCM 格式
    public static final int AT_ENCODE_FORMAT_G711A = 2;    // G711A
    public static final int AT_ENCODE_FORMAT_G711U = 3;    // G711U

    public static final int AT_DEPTH_8 = 8;
    public static final int AT_DEPTH_16 = 16;
    public static final int AT_BITRATE_8000 = 8000;

    public int nEncodeType;    // 编码类型
    public int nSamplesPerSecond;        // 采样率
    public int nBitsPerSample;        // 采样精度

    public AV_Audio_Format() {

    }

    public AV_Audio_Format(int encodeType, int samplesPerSecond, int bitsPerSample) {
        this.nEncodeType = encodeType;
        this.nSamplesPerSecond = samplesPerSecond;
        this.nBitsPerSample = bitsPerSample;
    }

    /**
     * Compares the three fields; this overloads rather than overrides Object.equals, so
     * equals(Object) and collections still compare by identity, and a null argument throws
     * NullPointerException.
     */
    public boolean equals(AV_Audio_Format format) {
        return format.nEncodeType == this.nEncodeType
                && format.nSamplesPerSecond == this.nSamplesPerSecond
                && format.nBitsPerSample == this.nBitsPerSample;

    }

    @Override
    public String toString() {
        return String.format("type:%d, bitrate:%d, bit:%d", nEncodeType, nSamplesPerSecond, nBitsPerSample);

    }

}
