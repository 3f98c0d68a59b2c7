package unnamed;

/**
 * Switch lookup table for {@link DeviceModel}.
 */
public final class DeviceModelMap {
    /**
     * Covers ten models as cases 1 to 10. A DeviceModel added later reads 0 until a line is added
     * here, so it matches none of the numbered cases.
     */
    public static final int[] $SwitchMap$unnamed$DeviceModel = new int[DeviceModel.values().length];

    static {
        $SwitchMap$unnamed$DeviceModel[DeviceModel.HD5xx_HD7xx.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.HD4xx_HD6xx.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.HDxxx.ordinal()] = 3;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.SDxxx.ordinal()] = 4;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.EHxxx.ordinal()] = 5;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.Camera_IP_2018.ordinal()] = 6;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.Camera_IP_2016.ordinal()] = 7;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.Camera_IP_2013.ordinal()] = 8;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.RTSP_HLS.ordinal()] = 9;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.ONVIF.ordinal()] = 10;
    }
}
