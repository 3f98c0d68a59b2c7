package com.mm.android.avnetsdk.param;

/*
-----------------------------------------------
    AV_MediaInfo：码流信息
-----------------------------------------------
*/
public class AV_MediaInfo {
}
