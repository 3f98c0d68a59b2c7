/*
 * Holds the input of an alarm push registration: register id, developer account, authorization and
 * push server endpoints, device name and id, validity period and push list.
 */
package com.mm.android.avnetsdk.param;

import java.util.ArrayList;
import java.util.HashMap;

public class AV_IN_PushAlarm {
    public String strRegisterId;
    public String strDeveloperEmail;
    public String strDeveloperPassword;
    public String strAuthServerAddress;
    public int nAuthServerPort;
    public String strPushServerAddress;
    public int nPushServerPort;
    public String strDevName;
    public String strDevID;
    public long nPeriodOfValidity;
    public HashMap<String, ArrayList<Integer>> mapPushList;
}
