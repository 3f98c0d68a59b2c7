/*
 * Generic callback delivering one typed result value or an error message.
 */
package unnamed;

/**
 * 获得云台信息的接口
 */
public abstract class PtzInfoCallback<Type> {
    public abstract void onData(Type ptzInfo);

    public abstract void onError(String msg);
}
