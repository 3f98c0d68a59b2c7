/*
 * Reads and sets the alarm input and output states of a connected device by building protocol
 * requests, wrapping them in operations and pushing them through the device. Both entry points
 * check the handle and input for null, cast the handle to the device, and refuse a disconnected
 * device, recording the reason as the SDK's last error. In both methods the trigger-mode path
 * (type 7) first runs a recursive type-2 query to learn the alarm-output channel count. The query
 * path also checks from that result whether trigger mode is supported. Results come back as a
 * boolean, and the query copies its data into the caller's output map and fields.
 */
package com.mm.android.avnetsdk.module.iocontrol;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.protocolstack.AlarmOutSendRequest;
import com.mm.android.avnetsdk.protocolstack.AlarmSearchOrSendRequest;
import com.mm.android.avnetsdk.protocolstack.AlarmSearchOrSendResponse;

import java.util.Iterator;
import java.util.Map.Entry;

public class CIOControlFuncMdl extends CFuncMdl
{
    public CIOControlFuncMdl()
    {
    }

    /**
     * Sends one alarm-search request and waits up to the configured network wait time for its
     * reply. A non-negative push result counts as success and fills pOutParam from the response; a
     * negative one returns false.
     */
    public boolean QueryIOControlState(AV_HANDLE handle,
                                       AV_IN_QueryIOControlState pInParam,
                                       AV_OUT_QueryIOControlState pOutParam)

    {
        if ((null == handle) || (null == pInParam)) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }
        CDevice device = (CDevice)handle;

        if (device.isDisConnect()) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return false;
        }

        boolean bRet = true;
        int nRet = -1;

        AlarmSearchOrSendRequest request = new AlarmSearchOrSendRequest();
        AlarmSearchOrSendResponse response = new AlarmSearchOrSendResponse();

        // Maps the public query type to the protocol request type: 1 becomes 0, 2 becomes 1, and 7
        // becomes 5.
        switch(pInParam.emType)
        {
            case 1:
            {
                request.setType(0);
                break;
            }
            case 2:
                request.setType(1);
                break;
            
            case 7:
            {
            	// Trigger mode needs the output channel count first, so a type-2 query is issued
            	// on the same handle before the real request is built.
            	AV_IN_QueryIOControlState param = new AV_IN_QueryIOControlState();
            	param.emType = 2;
            	AV_OUT_QueryIOControlState outParam = new AV_OUT_QueryIOControlState();
            	bRet = QueryIOControlState(handle, param, outParam);
            	if (false == bRet) {
            		 // Any failure of the inner query is reported as a wait timeout, replacing
            		 // whatever error that query set.
            		 CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
            		 return bRet;
            	}
            	
            	if (outParam.maxAlarmChannelCout <= 0) {
            		CManager.instance().setLastError(AVNetSDK.AV_ALARM_OUT_NULL);   
           		 	bRet = false;
           		 	return bRet;
            	}
            	
            	if (outParam.bSupportTriggerMode == false) {
            		CManager.instance().setLastError(AVNetSDK.AV_ALARM_NOT_SUPPORT);   
           		 	bRet = false;
           		 	return bRet; 
            	}
            	
                request.setType(5);
                // The channel count learned from the inner query is stored on the response object
                // before the request is pushed.
                response.mAlarmOutChannelCount = outParam.maxAlarmChannelCout;
                break;
            }
            default:
            {
                // other types are sent without setting a request type
                break;
            }
        }

        COperate operate = new COperate(OpType.REQ_ALARM_SEARCH);
        operate.setSRPDU(request, response);

        nRet = device.pushOperate(operate, CManager.instance().getNetWorkParam().nWaitTime);
        if (nRet >= 0) {
            bRet = true;
            int i=0;
            switch(pInParam.emType)
            {
                case 1:
                    // Channel states are stored by index from 0 to count-1. For example, a count
                    // of 4 yields keys 0 to 3 holding state[0] to state[3].
                    for (i=0; i<response.mAlarmInfo.count; ++i) {
                        pOutParam.modes.put(i, (int)response.mAlarmInfo.state[i]);
                    }
                    pOutParam.maxAlarmChannelCout = response.mAlarmInfo.count;
                    pOutParam.bSupportTriggerMode = response.mAlarmInfo.bSupportTriggerMode;
                    break;

                case 2:
                    for (i=0; i<response.mAlarmInfo.count; ++i) {
                        pOutParam.modes.put(i, (int)response.mAlarmInfo.state[i]);
                    }
                    pOutParam.maxAlarmChannelCout = response.mAlarmInfo.count;
                    pOutParam.bSupportTriggerMode = response.mAlarmInfo.bSupportTriggerMode;
                    break;
                
                case 7:
                    // The number of stored modes follows the length of the reply's mode array. The
                    // reported channel count comes from its channel_count field, so the two can
                    // differ.
                    for (i=0; i<response.mAlarmTrriger.trriger_mode.length; ++i) {
                        pOutParam.modes.put(i, (int)response.mAlarmTrriger.trriger_mode[i]);
                    }
                    pOutParam.maxAlarmChannelCout = response.mAlarmTrriger.channel_count;
                 	break;
                	
                default:
                    break;
            }
        } else {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Sends state changes without waiting for a reply, and the result reflects only the last push.
     * It stays false (nRet is -1) when nothing is sent: an empty map, an unknown type, or 21 or
     * more entries for types 1, 2 and 5.
     */
    public boolean IOControl(AV_HANDLE handle,
                             AV_IN_IOControl pInParam)
    {
        if ((null == handle) || (null == pInParam) ) {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return false;
        }
        CDevice device = (CDevice)handle;

        if (device.isDisConnect()) {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return false;
        }

        boolean bRet = true;
        int nRet = -1;
        COperate operate = null;

        // The iterator is taken before the switch and is consumed by whichever branch runs.
        Iterator<Entry<Integer, Integer>> entryItor = pInParam.states.entrySet().iterator();
        int nSize = pInParam.states.size();

        switch(pInParam.emType)
        {
            case 1:
            case 2:
            case 5:
                 // Each entry becomes its own request carrying the type, the alarm id (the key)
                 // and the control flag (the value). With 21 or more entries this branch sends
                 // nothing.
                 if (nSize < 21) { //目前SDK仅支持整体状态设置<21个状态>
	                 while (entryItor.hasNext()) {
	                    Entry<Integer,Integer> entry = (Entry<Integer, Integer>) entryItor.next();
	                
	                    AlarmOutSendRequest expRequest = new AlarmOutSendRequest();
	                    expRequest.setType(pInParam.emType);
	                    expRequest.setAlarmId(entry.getKey());
	                    expRequest.setControlflag(entry.getValue());
	
	                    operate = new COperate(OpType.NULL);
	                    operate.setSendPDU(expRequest);
	                    nRet = device.pushOperate(operate);
	                }
                 }
                 break;
            
            case 7:
            {
            	AV_IN_QueryIOControlState param = new AV_IN_QueryIOControlState();
            	param.emType = 2;
            	AV_OUT_QueryIOControlState outParam = new AV_OUT_QueryIOControlState();
            	bRet = QueryIOControlState(handle, param, outParam);
            	// Unlike the query path, a failed inner query and a channel count of zero are both
            	// reported as no alarm output.
            	if ((false == bRet) || (outParam.maxAlarmChannelCout <= 0) ){
            		 CManager.instance().setLastError(AVNetSDK.AV_ALARM_OUT_NULL);
            		 return false;
            	}
            	
            	AlarmSearchOrSendRequest request = new AlarmSearchOrSendRequest();
                request.setType(6);  //EM_PROTOCOL_ALARM_SETTRIGGERMOD
                
                // One byte per channel index, up to the highest key given.
                int nLen = nSize;
                for (Integer key : pInParam.states.keySet()) {
                    nLen = Math.max(nLen, key + 1);
                }
                // For keys {0, 3}, nSize is 2 and nLen becomes 4, so the array sent is [v0, 0, 0,
                // v3]. Channels without an entry are sent as 0.
                byte[] array = new byte[nLen];
	            
                while (entryItor.hasNext()) {
                    Entry<Integer,Integer> entry = (Entry<Integer, Integer>) entryItor.next();
                    // Values are narrowed to a byte, so only the low 8 bits of each mode reach the
                    // device.
                    array[entry.getKey()]= entry.getValue().byteValue();
                }
                request.setMode(array);
                operate = new COperate(OpType.NULL);
                operate.setSendPDU(request);
                nRet = device.pushOperate(operate); 
                break;
            }
            
            default:
                break;
        }

        if (nRet >= 0) {
            bRet = true;
        } else {
            bRet = false;
        }

        return  bRet;
    }

}
