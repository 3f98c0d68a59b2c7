package unnamed;

/**
 * 默认设备模型
 */
public class DeviceDefaults {
    /**
     * Single shared default; every reader of this constant sees a change.
     */
    public static final DeviceModel DEFAULT_MODEL = DeviceModel.HD5xx_HD7xx;
}
