/*
 * Static helpers that write and read integers in a byte array in little-endian order, lowest byte
 * first.
 */
package com.mm.android.avnetsdk.utilty;

public class ExtByte 
{
	
	public static void DWORD(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value & 0xFF);
		buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);		
		buffer[offset + 2] = (byte) ((value >> 16) & 0xFF);
		buffer[offset + 3] = (byte) ((value >> 24) & 0xFF);
	}

	public static void SHORT(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value & 0xFF);
		buffer[offset + 1] = (byte) ((value >> 8) & 0xFF);	
	}

	/**
	 * Example: bytes FF 00 00 80 give 0x800000FF; the top byte keeps its sign, so the result can
	 * be negative.
	 */
	public static int DINT(byte[] buffer, int ofset) {

		int temp = 0;

		// 低三个字节按无符号读取，避免符号扩展覆盖高位
		temp = (buffer[0 + ofset] & 0xFF) | ((buffer[1 + ofset] & 0xFF) << 8)
				| ((buffer[2 + ofset] & 0xFF) << 16) | (buffer[3 + ofset] << 24);
		return temp;
	}
}
