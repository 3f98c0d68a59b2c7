/*
 * Callback receiving an untyped device-info object with a size, or an error.
 */
package unnamed;

/**
 * 获取设备信息返回信息接口
 */
public abstract class DeviceInfoCallback {
    public abstract void onResult(Object oDeviceInfo, int Size);

    public abstract void onError(String msg);
}
