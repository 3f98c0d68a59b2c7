package com.mm.android.avnetsdk.param;

/*
-----------------------------------------------
    AV_IN_TalkFormat：获取对讲格式
-----------------------------------------------
*/
public class AV_IN_TalkFormat {
}
