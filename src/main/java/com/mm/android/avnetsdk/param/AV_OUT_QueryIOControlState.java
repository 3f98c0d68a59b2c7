/*
 * Holds the result of an IO state query. modes starts as an empty HashMap, ready to fill.
 */
package com.mm.android.avnetsdk.param;

import java.util.HashMap;
import java.util.Map;

public class AV_OUT_QueryIOControlState {
    public Map<Integer, Integer> modes = new HashMap<Integer, Integer>();
    public int maxAlarmChannelCout;
    public boolean bSupportTriggerMode;
}
