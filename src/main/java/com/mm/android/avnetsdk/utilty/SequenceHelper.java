/*
 * Hands out ids 0, 1, 2 and so on; the synchronized method keeps concurrent callers from getting
 * the same id.
 */
package com.mm.android.avnetsdk.utilty;

public class SequenceHelper {

	private static int sequence;

	public static synchronized int getNextID() {
		return sequence++;
	}
}
