package unnamed;

/**
 * Switch lookup tables for connection states, protocols, recorder types and device models.
 */
public final class ConnectionStateMap {
    /**
     * Four independent tables; each number has meaning only inside its own table.
     */
    public static final int[] $SwitchMap$unnamed$ConnectionManager$State = new int[ConnectionManager.State.values().length];
    public static final int[] $SwitchMap$unnamed$StreamProtocol;
    public static final int[] $SwitchMap$unnamed$RecorderType;
    /**
     * Lists only four models, numbered differently from DeviceModelMap. For example, HD5xx_HD7xx
     * is 4 here and 1 there. Other models read 0.
     */
    public static final int[] $SwitchMap$unnamed$DeviceModel;

    static {
        $SwitchMap$unnamed$ConnectionManager$State[ConnectionManager.State.CONNECTE.ordinal()] = 1;
        $SwitchMap$unnamed$ConnectionManager$State[ConnectionManager.State.CONNEXION_EN_COURS.ordinal()] = 2;
        $SwitchMap$unnamed$ConnectionManager$State[ConnectionManager.State.DECONNECTE.ordinal()] = 3;
        $SwitchMap$unnamed$StreamProtocol = new int[StreamProtocol.values().length];
        $SwitchMap$unnamed$StreamProtocol[StreamProtocol.ONVIF.ordinal()] = 1;
        $SwitchMap$unnamed$StreamProtocol[StreamProtocol.GENERIQUE.ordinal()] = 2;
        $SwitchMap$unnamed$RecorderType = new int[RecorderType.values().length];
        $SwitchMap$unnamed$RecorderType[RecorderType.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$RecorderType[RecorderType.DVR.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceModel = new int[DeviceModel.values().length];
        $SwitchMap$unnamed$DeviceModel[DeviceModel.HD4xx_HD6xx.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.Camera_IP_2016.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.ONVIF.ordinal()] = 3;
        $SwitchMap$unnamed$DeviceModel[DeviceModel.HD5xx_HD7xx.ordinal()] = 4;
    }
}
