/*
 * One ordinal-indexed table numbering ten DevicePreset constants 1 to 10, in the order
 * HD5xx_HD7xx, HD4xx_HD6xx, HDxxx, SDxxx, EHxxx, Camera_IP_2018, Camera_IP_2016, Camera_IP_2013,
 * RTSP_HLS, ONVIF; a constant left out reads 0. The numbers differ from ConnectionStateMap's
 * DeviceModel table, so the two are not interchangeable.
 */
package unnamed;

/**
 * Switch lookup table for {@link DevicePreset}.
 */
public final class DeviceModelMap {
    public static final int[] $SwitchMap$unnamed$DeviceModel = new int[DevicePreset.values().length];

    static {
        $SwitchMap$unnamed$DeviceModel[DevicePreset.HD5xx_HD7xx.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.HD4xx_HD6xx.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.HDxxx.ordinal()] = 3;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.SDxxx.ordinal()] = 4;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.EHxxx.ordinal()] = 5;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.Camera_IP_2018.ordinal()] = 6;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.Camera_IP_2016.ordinal()] = 7;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.Camera_IP_2013.ordinal()] = 8;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.RTSP_HLS.ordinal()] = 9;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.ONVIF.ordinal()] = 10;
    }
}
