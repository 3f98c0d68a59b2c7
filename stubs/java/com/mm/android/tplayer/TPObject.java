/*
 * Stand-in for the vendor's native TCP library (tplayer): its global start and stop. The JVM needs no
 * set-up, so startup only counts the users.
 */
package com.mm.android.tplayer;

public class TPObject {
    private static int users;

    /** Returns the number of users after this one, never negative. */
    public static synchronized int startup(int flags) {
        return ++users;
    }

    public static synchronized void cleanup() {
        if (users > 0) {
            users--;
        }
    }
}
