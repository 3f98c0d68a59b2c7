package unnamed;

/**
 * Switch lookup tables for protocols, recorder types and connection states.
 */
public final class DeviceStateMap {
    public static final int[] $SwitchMap$unnamed$StreamProtocol = new int[StreamProtocol.values().length];
    public static final int[] $SwitchMap$unnamed$RecorderType;
    /**
     * The $-suffixed tables repeat the earlier ones with the same numbers but belong to separate
     * switches. Editing one leaves the other unchanged.
     */
    public static final int[] $SwitchMap$unnamed$StreamProtocol$;
    public static final int[] $SwitchMap$unnamed$RecorderType$;
    public static final int[] $SwitchMap$unnamed$ConnectionManager$State;
    /**
     * Lists only CONNECTE and DECONNECTE, as 1 and 2. CONNEXION_EN_COURS reads 0 here, though it
     * is 2 in the table above.
     */
    public static final int[] $SwitchMap$unnamed$ConnectionManager$State$;

    static {
        $SwitchMap$unnamed$StreamProtocol[StreamProtocol.ONVIF.ordinal()] = 1;
        $SwitchMap$unnamed$StreamProtocol[StreamProtocol.GENERIQUE.ordinal()] = 2;
        $SwitchMap$unnamed$RecorderType = new int[RecorderType.values().length];
        $SwitchMap$unnamed$RecorderType[RecorderType.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$RecorderType[RecorderType.DVR.ordinal()] = 2;
        $SwitchMap$unnamed$StreamProtocol$ = new int[StreamProtocol.values().length];
        $SwitchMap$unnamed$StreamProtocol$[StreamProtocol.ONVIF.ordinal()] = 1;
        $SwitchMap$unnamed$StreamProtocol$[StreamProtocol.GENERIQUE.ordinal()] = 2;
        $SwitchMap$unnamed$RecorderType$ = new int[RecorderType.values().length];
        $SwitchMap$unnamed$RecorderType$[RecorderType.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$RecorderType$[RecorderType.DVR.ordinal()] = 2;
        $SwitchMap$unnamed$ConnectionManager$State = new int[ConnectionManager.State.values().length];
        $SwitchMap$unnamed$ConnectionManager$State[ConnectionManager.State.CONNECTE.ordinal()] = 1;
        $SwitchMap$unnamed$ConnectionManager$State[ConnectionManager.State.CONNEXION_EN_COURS.ordinal()] = 2;
        $SwitchMap$unnamed$ConnectionManager$State[ConnectionManager.State.DECONNECTE.ordinal()] = 3;
        $SwitchMap$unnamed$ConnectionManager$State$ = new int[ConnectionManager.State.values().length];
        $SwitchMap$unnamed$ConnectionManager$State$[ConnectionManager.State.CONNECTE.ordinal()] = 1;
        $SwitchMap$unnamed$ConnectionManager$State$[ConnectionManager.State.DECONNECTE.ordinal()] = 2;
    }
}
