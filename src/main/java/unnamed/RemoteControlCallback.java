/*
 * Callback receiving typed data, an error message, and a finish signal.
 */
package unnamed;

/**
 * 远程控制接口
 */
public abstract class RemoteControlCallback<Type> {
    public abstract void onData(Type ctrlData);

    public abstract void onError(String msg);

    public abstract void onFinish();
}
