/*
 * Extends the typed data-or-error callback with DeviceInfo and Integer result hooks.
 */
package unnamed;

/**
 * 获取云台信息的接口
 */
public abstract class PtzResultCallback<Type> extends PtzInfoCallback<Type> {
    public abstract void onDeviceInfo(DeviceInfo devInfo);

    public abstract void onIntResult(Integer intResult);
}
