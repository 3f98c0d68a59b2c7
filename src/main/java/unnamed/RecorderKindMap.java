package unnamed;

/**
 * Switch lookup tables for {@link StreamProtocol} and {@link RecorderType}.
 */
public final class RecorderKindMap {
    /**
     * Each table is sized by values().length, so adding protocols or recorder types never
     * overflows. New values just read 0.
     */
    public static final int[] $SwitchMap$unnamed$StreamProtocol = new int[StreamProtocol.values().length];
    public static final int[] $SwitchMap$unnamed$RecorderType;

    static {
        $SwitchMap$unnamed$StreamProtocol[StreamProtocol.ONVIF.ordinal()] = 1;
        $SwitchMap$unnamed$StreamProtocol[StreamProtocol.GENERIQUE.ordinal()] = 2;
        $SwitchMap$unnamed$RecorderType = new int[RecorderType.values().length];
        $SwitchMap$unnamed$RecorderType[RecorderType.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$RecorderType[RecorderType.DVR.ordinal()] = 2;
    }
}
