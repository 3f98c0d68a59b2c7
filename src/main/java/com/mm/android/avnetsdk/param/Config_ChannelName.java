package com.mm.android.avnetsdk.param;

/*
-----------------------------------------------
    Config_ChannelName：通道配置
-----------------------------------------------
*/
public class Config_ChannelName {
}
