/*
 * Compresses 16-bit PCM to one byte per sample by lookup in an 8192-entry table built at class
 * load. The table has eight segments of 16 codes, each segment's step twice as wide as the last,
 * and negatives are mirrored from the top end.
 */
package unnamed;

/**
 * Table-driven encoder from 16-bit PCM samples to 8-bit samples.
 */
public class PcmEncoder {
	private static byte[] encodeTable = new byte[8192];
	private static short[] decodeTable = new short[256];
		
	/**
	 * Writes dwLength codes starting at offset and returns dwLength; both arrays must be long
	 * enough.
	 */
	public static int encode(short[] wSource,int dwLength, byte[] pBuffer, int offset){
		for(int i = 0; i < dwLength; i++){
			// Sample -32768 shifts to -2048 and masks to 6144.
			pBuffer[offset++] = encodeTable[(wSource[i]>>4) & 0x1fff];
		}
		return dwLength;
	}
	

	static {
		int index = 0;
		int mantissa = 1;
		for (int exponent = 0; exponent <= 7; exponent++) {
			int start = (mantissa << 4) - 16;
			for (int mantissaIndex = 0; mantissaIndex < 16; mantissaIndex++) {
				byte encodeind1 = (byte) (0x7f ^ (mantissaIndex + index));
				byte encodeind2 = (byte) (encodeind1 + 0x80);
				int end = start + mantissa;
				do {
					encodeTable[start] = encodeind1;
					encodeTable[8191 - start] = encodeind2;
				} while (++start < end);
				start = end;
			}
			mantissa <<= 1;
			index += 16;
		}
		
		int direction_bit = 0x80;
		int ecodemung = 0x7f;
		for (int exponent = 0; exponent <= 7; exponent++) {
			int mantissaIndex = exponent << 4;
			for (mantissa = 0; mantissa < 16; mantissa++, mantissaIndex++) {
				int decodecorrect = (((mantissa + 16 ) << exponent) - 16) << 3;
				decodeTable[ecodemung ^ mantissaIndex] = (short)decodecorrect;
				decodeTable[ecodemung ^ mantissaIndex + direction_bit] = (short)(65536 - decodecorrect);
			}
		}
	}
}
