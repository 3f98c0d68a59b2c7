/*
 * Public configuration entry points. Each checks its arguments and the device connection,
 * recording AV_Illegal_Param or AV_DEV_DISCONNECT through CManager. It then either pushes a
 * request PDU itself and waits for the reply, or hands off to an IConfig handler chosen by
 * E_ConfigType or to CNewConfig. Handler objects are created fresh on each call, so the only state
 * kept here is the channel-name protocol version field.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.Afk_connect_param_t;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.AudioFormatRequest;
import com.mm.android.avnetsdk.protocolstack.AudioFormatResponse;
import com.mm.android.avnetsdk.protocolstack.SessionRequest;
import com.mm.android.avnetsdk.protocolstack.SessionResponse;

public class CConfigFuncMdl extends CFuncMdl
{

    /**
     * This field is read and written only through the two accessors below.
     */
    private int chnNameProtocolVer = 0;

    public int getChnNameProtolcolVer( )
    {
        return chnNameProtocolVer;
    }

    public void setChnNameProtolcolVer( int version )
    {
        this.chnNameProtocolVer = version;
    }

    /**
     * Appends each talk audio format the device reports to pstuOutParam.lstAudioFormat, keeping
     * any entries already in the list.
     */
    public boolean AV_QueryTalkFormat( AV_HANDLE handle, AV_IN_TalkFormat pstuInParam, AV_OUT_TalkFormat pstuOutParam )
    {
        if ( handle == null || pstuInParam == null || pstuOutParam == null )
        {
            CManager.instance( ).setLastError( AVNetSDK.AV_Illegal_Param );
            return false;
        }

        CDevice userdata = ((CDevice)handle);

        if(userdata.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
        
        AudioFormatRequest audioFormatRequest = new AudioFormatRequest( );
        COperate operate = new COperate( OpType.REQ_SI_AUDIO_TALK_FORMAT );

        operate.setSendPDU( audioFormatRequest );
        AudioFormatResponse audioFormatResponse = new AudioFormatResponse( );
        operate.setRecvPDU( audioFormatResponse );

        // Any non-negative result counts as success here, while SetupSession requires exactly 0.
        int netcode = userdata.pushOperate( operate, CManager.instance( ).getNetWorkParam( ).nWaitTime );
        if ( netcode >= 0 )
        {
            // The response is read back from the operate, and only the first m_audioFormatCount
            // entries are copied.
            audioFormatResponse = (AudioFormatResponse)operate.getRecvPDU( );
            for ( int i = 0; i < audioFormatResponse.m_audioFormatCount; i++ )
            {
                pstuOutParam.lstAudioFormat.add( audioFormatResponse.m_audioFormat[i] );
            }
        }
        return netcode >= 0;
    }

    /**
     * Fills pAfkParam with the server IP, port, connection ID and device to use for the command
     * nCmd.
     */
    public boolean SetupSession(CDevice userdata,  int nCmd,Afk_connect_param_t pAfkParam )
    {
        if ( userdata == null )
        {
            CManager.instance( ).setLastError( AVNetSDK.AV_Illegal_Param );
            return false;
        }
        // Devices with protocol version 6 or higher are asked through a session request. Older
        // devices use their own IP and port, with nCmd as the connection ID.
        if ( userdata.getDevInfo( ).protocol_version >= 6 )
        {
            SessionRequest request = new SessionRequest(nCmd );

            SessionResponse response = new SessionResponse( );
            COperate operate = new COperate( OpType.EXT_Dahua_Device_Network_ControlConnection_Passive );
            operate.setSRPDU( request, response );
            int dwTime = CManager.instance( ).getNetWorkParam( ).nWaitTime;
            int lRet = userdata.pushOperate( operate, dwTime );
            if ( lRet != 0 )
            {
                return false;
            }

            // The reply map must hold FaultCode equal to "OK". For example, {FaultCode=OK, IP=x,
            // Port=5000, ConnectionID=7} gives nSevPort 5000 and nConnectID 7.
            String ret = response.mMap.get( "FaultCode" );
            if ( !ret.equals( "OK" ) )
            {
                return false;
            }

            pAfkParam.strSevIp = response.mMap.get( "IP" );
            String strPort = response.mMap.get( "Port" );
            // Port and ConnectionID are optional; when either is absent, that field of pAfkParam
            // is left unchanged.
            if ( strPort != null )
            {
                pAfkParam.nSevPort = Integer.parseInt( response.mMap.get( "Port" ) );
            }

            String strConnectID = response.mMap.get( "ConnectionID" );
            if ( null != strConnectID )
            {
                pAfkParam.nConnectID = Integer.parseInt( response.mMap.get( "ConnectionID" ) );
            }
            pAfkParam.userdata = userdata;
        }
        else
        {
        	pAfkParam.strSevIp = userdata.getDevIp( );

            pAfkParam.nSevPort = userdata.getDevPort( );
        	
            pAfkParam.nConnectID = nCmd;
            pAfkParam.userdata = userdata;
        }

        return true;
    }

    public boolean AV_SetDeviceConfig( AV_HANDLE handle, AV_IN_Config pstuConfigIn, AV_OUT_Config pstuConfigOt )
    {
        // The type must be non-null. For any type other than NORMAL_CFG, the handle, the input and
        // its value must also be non-null, while NORMAL_CFG skips those three checks.
        if (pstuConfigIn.type == null || ( pstuConfigIn.type != null && pstuConfigIn.type != E_ConfigType.NORMAL_CFG && (handle == null
                || pstuConfigIn == null || pstuConfigIn.value == null) ) )
        {
            CManager.instance( ).setLastError( AVNetSDK.AV_Illegal_Param );
            return false;
        }
        CDevice userdata = ((CDevice)handle);

        if(userdata.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
        
        // A type with no handler returns false without setting a last error.
        IConfig config = getConfigHandler( pstuConfigIn.type );

        if ( config != null )
            return config.setConfig( userdata, pstuConfigIn, pstuConfigOt );
        else
            return false;
    }
    
    public boolean AV_GetDeviceConfig(  AV_HANDLE handle, AV_IN_Config pstuConfigIn, AV_OUT_Config pstuConfigOt )
    {
        if ( handle == null || pstuConfigIn == null || pstuConfigIn.type == null )
        {
            CManager.instance( ).setLastError( AVNetSDK.AV_Illegal_Param );
            return false;
        }

        CDevice userdata = ((CDevice)handle);
        if(userdata.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
        
        IConfig config = getConfigHandler( pstuConfigIn.type );
        if ( config != null )
            return config.getConfig( userdata, pstuConfigIn, pstuConfigOt );
        else
            return false;
    }

    /**
     * Maps NORMAL_CFG, CHANNEL_NAME and MEDIA_CAPABILITY to new handler instances and every other
     * type to null.
     */
    private IConfig getConfigHandler( E_ConfigType eType )
    {
        switch ( eType )
        {
            case NORMAL_CFG:
                return new CNormalConfig( );
            case CHANNEL_NAME:
                return new CChannelNameConfig();
            case MEDIA_CAPABILITY:
            	return new CMediaAbility();
            default:
                return null;
        }
    }

    public boolean AV_GetNewDeviceConfig( AV_HANDLE handle, AV_IN_NewConfig pstuConfigIn,
            AV_OUT_NewConfig pstuConfigOut )
    {
        // Reading a named configuration needs only the handle, the input and strCfgName; the work
        // is done by a new CNewConfig.
        if ( handle == null || pstuConfigIn == null || pstuConfigIn.strCfgName == null)
        {
            CManager.instance( ).setLastError( AVNetSDK.AV_Illegal_Param );
            return false;
        }

        CDevice userdata = ((CDevice)handle);
        if(userdata.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
        
        CNewConfig mdl = new CNewConfig( );
        return mdl.getNewConfig( userdata, pstuConfigIn, pstuConfigOut );
    }

    public boolean AV_SetNewDeviceConfig( AV_HANDLE handle, AV_IN_NewConfig pstuConfigIn,
            AV_OUT_NewConfig pstuConfigOut )
    {
        // Writing additionally requires setBuffer.
        if ( handle == null || pstuConfigIn == null || pstuConfigIn.strCfgName == null
             || pstuConfigIn.setBuffer == null)
        {
            CManager.instance( ).setLastError( AVNetSDK.AV_Illegal_Param );
            return false;
        }

        CDevice userdata = ((CDevice)handle);
        
        if(userdata.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
        
        CNewConfig mdl = new CNewConfig( );
        return mdl.setNewConfig( userdata, pstuConfigIn, pstuConfigOut );
    }
}
