package com.mm.android.avnetsdk.utilty;

/**
 * A flag that a waiting thread checks after wait() on this object returns: set means the awaited
 * reply came, as opposed to a timeout. Callers hold the monitor while they set it and notify.
 */
public class Event {
	public boolean bSet;

	public Event(boolean bSet) {
		this.bSet = bSet;
	}

	public void setEvent() {
		bSet = true;
	}
}
