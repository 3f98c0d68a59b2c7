/*
 * Four ordinal-indexed tables, each giving a case number for the enum constants it lists and 0 for
 * the rest, since Java zero-fills new int arrays. The first is created in its declaration; the
 * other three are final fields the static block must allocate before writing to them. Sizes come
 * from values().length, so adding enum constants never puts an ordinal out of range.
 */
package unnamed;

/**
 * Switch lookup tables for connection states, protocols, recorder types and device models.
 */
public final class ConnectionStateMap {
    public static final int[] $SwitchMap$unnamed$ConnectionManager$State = new int[MediaSource.ConnectionState.values().length];
    public static final int[] $SwitchMap$unnamed$StreamProtocol;
    public static final int[] $SwitchMap$unnamed$RecorderType;
    public static final int[] $SwitchMap$unnamed$DeviceModel;

    static {
        $SwitchMap$unnamed$ConnectionManager$State[MediaSource.ConnectionState.CONNECTE.ordinal()] = 1;
        $SwitchMap$unnamed$ConnectionManager$State[MediaSource.ConnectionState.CONNEXION_EN_COURS.ordinal()] = 2;
        $SwitchMap$unnamed$ConnectionManager$State[MediaSource.ConnectionState.DECONNECTE.ordinal()] = 3;
        $SwitchMap$unnamed$StreamProtocol = new int[Generation.values().length];
        $SwitchMap$unnamed$StreamProtocol[Generation.ONVIF.ordinal()] = 1;
        $SwitchMap$unnamed$StreamProtocol[Generation.GENERIQUE.ordinal()] = 2;
        $SwitchMap$unnamed$RecorderType = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$RecorderType[DeviceType2.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$RecorderType[DeviceType2.DVR.ordinal()] = 2;
        // This table is sparse: HD4xx_HD6xx 1, Camera_IP_2016 2, ONVIF 3, HD5xx_HD7xx 4. A lookup
        // of RTSP_HLS, for example, yields 0, and the numbering differs from DeviceModelMap's
        // table.
        $SwitchMap$unnamed$DeviceModel = new int[DevicePreset.values().length];
        $SwitchMap$unnamed$DeviceModel[DevicePreset.HD4xx_HD6xx.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.Camera_IP_2016.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.ONVIF.ordinal()] = 3;
        $SwitchMap$unnamed$DeviceModel[DevicePreset.HD5xx_HD7xx.ordinal()] = 4;
    }
}
