/*
 * Holds the input of an IO control call: its type and a map of states.
 */
package com.mm.android.avnetsdk.param;

import java.util.Map;

public class AV_IN_IOControl {
    public int emType;
    public Map<Integer, Integer> states;
}
