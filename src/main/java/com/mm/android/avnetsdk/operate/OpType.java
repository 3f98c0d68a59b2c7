package com.mm.android.avnetsdk.operate;

/**
 * What a request waits for: replies are matched to the pending operation of the same type, or by
 * sequence for F5_F6_SEQUENCE. NULL waits for nothing.
 */
public enum OpType {
    NULL,
    F5_F6_SEQUENCE,
    EXT_Dahua_Device_Network_ControlConnection_Passive,
    REQ_LOGIN,
    REQ_MEDIA_ABILITY,
    REQ_AUDIO_TALK,
    REQ_CFG_GET_CHANNEL_NAME,
    REQ_CFG_SET,
    REQ_CFG_GET_ENCODE,
    REQ_SEARCH_RECORD,
    REQ_ALARM_SEARCH,
    REQ_UA_AUTH_LIST,
    REQ_UA_USER_ACCOUNT,
    REQ_SI_VIDEO_PROPERTY,
    REQ_SI_DEVICE_VERSION,
    REQ_SI_DEVICE_ID,
    REQ_SI_AUDIO_TALK_FORMAT,
    REQ_SI_DEVICE_PICTURE,
    REQ_SI_DEVICE_FUN_LIST,
    REQ_SI_FRONT_CAPTURE
}
