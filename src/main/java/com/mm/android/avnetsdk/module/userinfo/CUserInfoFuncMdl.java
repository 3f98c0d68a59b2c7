/*
 * Answers whether the logged-in user of a connected device holds a given authority on a channel,
 * by querying the device's authority list and user accounts over the network and matching the two.
 * hasPermission validates the handle and parameters and checks the connection, then
 * checkPermission runs the auth-list query first and the user-account query second. Each query is
 * a COperate pushed through the base class with the configured wait time. A failed query leaves
 * the last error set to a wait timeout and yields no verdict.
 */
package com.mm.android.avnetsdk.module.userinfo;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.UAAuthListResponse;
import com.mm.android.avnetsdk.protocolstack.UARequest;
import com.mm.android.avnetsdk.protocolstack.UAUserAccountResponse;

import java.util.List;
import java.util.Map;

public class CUserInfoFuncMdl extends CFuncMdl {

    public CUserInfoFuncMdl() {
    }

    /**
     * Returns true only when a verdict was reached; false means outParam was left untouched and
     * the last error tells why.
     */
    public boolean hasPermission(AV_HANDLE handle, AV_IN_QueryUserInfo inParam, AV_OUT_QueryUserInfo outParam) {
        if(null == handle || !(handle instanceof CDevice)
                || null == inParam
                || null == outParam) {

            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }

        CDevice device = (CDevice)handle;
        if(device.isDisConnect()) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return false;
        }

        int nRet = checkPermission(device, inParam.nChanneID, inParam.authTpe,device.getUsername());
        // -2 means the auth-list or user-account query itself failed and the last error is already set, so no
        // verdict is written.
        if (-2 == nRet) {
            return false;
        }

        outParam.bHasPermission = (0 == nRet) ? true : false;
        return true;
    }

    /**
     * Returns 0 if granted, -1 if denied, and -2 if the auth list or user accounts could not be fetched.
     */
    private int checkPermission(final CDevice device, int nChanneID, AuthType authType, String userName) {
        Map<AuthType, Map<Integer, Integer>> mapList = queryAuthList(device);
        if (null == mapList) {
            return -2;
        }

        if (!mapList.containsKey(authType)) {
            return -1;
        }

        Map<Integer, Integer> mapAuth = mapList.get(authType);
        if (null == mapAuth) {
            return -1;
        }

        // The value stored under key -1 is an authority that grants every channel, since a user
        // holding it is granted before the channel is looked at; without a -1 key nAll stays -1.
        int nAll = -1;
        if (mapAuth.containsKey(nAll)) {
            nAll = mapAuth.get(nAll);
        }

        // The account query runs only after the auth type is found, so a missing type is denied
        // without a second round trip.
        Map<String, List<Integer>> mapUser = queryUserAccounts(device);
        if (null == mapUser) {
            return -2;
        }

        // A user name absent from the account map is denied.
        List<Integer> authList = mapUser.get(userName);
        if (null == authList) {
            return -1;
        }


        if (authList.contains(nAll)) {
            return 0;
        }

        // Example: with mapAuth {-1:100, 3:105} and the user's list [105], channel 3 maps to 105
        // and is granted, while channel 4 has no entry and is denied.
        if (!mapAuth.containsKey(nChanneID)) {
            return -1;
        }

        return authList.contains(mapAuth.get(nChanneID).intValue()) ? 0:-1;

    }

    private Map<AuthType, Map<Integer, Integer>> queryAuthList(final CDevice device) {
        // Request code 1 selects the authority list; the account query below sends code 9 on the
        // same request type.
        IPDU sendPDU = new UARequest(1);
        UAAuthListResponse recvPDU = new UAAuthListResponse();
        COperate operate = new COperate(OpType.REQ_UA_AUTH_LIST);
        operate.setSendPDU(sendPDU);
        operate.setRecvPDU(recvPDU);

        // A result of 0 counts as success; any other result is reported as a wait timeout,
        // whatever its cause.
        int nRet = super.pushOperate(device, operate, CManager.instance().getNetWorkParam().nWaitTime);
        if (0 !=nRet) {
            CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
            return null;
        }

        return recvPDU.m_mapAuth;
    }

    private Map<String, List<Integer>> queryUserAccounts(final CDevice device) {
        IPDU sendPDU = new UARequest(9);
        UAUserAccountResponse recvPDU = new UAUserAccountResponse();
        COperate operate = new COperate(OpType.REQ_UA_USER_ACCOUNT);
        // setSRPDU sets both PDUs in one call, the same as the two separate setters used in
        // queryAuthList.
        operate.setSRPDU(sendPDU, recvPDU);
        int nRet = super.pushOperate(device, operate, CManager.instance().getNetWorkParam().nWaitTime);
        if(0 !=nRet) {
            CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
            return null;
        }

        return recvPDU.mMapAllUser;
    }
}
