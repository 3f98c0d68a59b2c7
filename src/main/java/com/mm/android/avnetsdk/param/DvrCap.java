package com.mm.android.avnetsdk.param;

/**
 * Capabilities read from a login reply. deviceType is LoginResponse's internal type, where 25 stands
 * for a device type it does not know; the alarm counts sit in bytes 14 and 15 of the reply header.
 */
public class DvrCap {
    private static final int UNKNOWN_TYPE = 25;

    public static int alarminputCount(int deviceType, byte[] loginReply) {
        return loginReply[14] & 0xFF;
    }

    public static int alarmoutputCount(int deviceType, byte[] loginReply) {
        return loginReply[15] & 0xFF;
    }

    /** 1 when the device type is known to carry a transparent serial channel. */
    public static int transability(int deviceType) {
        return deviceType == UNKNOWN_TYPE ? 0 : 1;
    }

    /** 1 when the device type is known to take two-way audio. */
    public static int talkability(int deviceType) {
        return deviceType == UNKNOWN_TYPE ? 0 : 1;
    }
}
