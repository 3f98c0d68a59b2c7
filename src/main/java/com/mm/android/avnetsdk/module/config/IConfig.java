/*
 * Defines the contract each configuration kind implements: get, set and delete on a CDevice. All
 * three take the same input and output objects and return a boolean result.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;

/**
 * One kind of device configuration, picked by CConfigFuncMdl from AV_IN_Config.type.
 */
public interface IConfig {
	boolean getConfig(CDevice device, AV_IN_Config pstuConfigIn, AV_OUT_Config pstuConfigOt);

	boolean setConfig(CDevice device, AV_IN_Config pstuConfigIn, AV_OUT_Config pstuConfigOt);

	boolean delConfig(CDevice device, AV_IN_Config pstuConfigIn, AV_OUT_Config pstuConfigOt);
}
