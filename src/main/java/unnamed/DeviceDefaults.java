/*
 * Exposes the shared default DevicePreset, fixed at HD5xx_HD7xx.
 */
package unnamed;

/**
 * 默认设备模型
 */
public class DeviceDefaults {
    public static final DevicePreset DEFAULT_MODEL = DevicePreset.HD5xx_HD7xx;
}
