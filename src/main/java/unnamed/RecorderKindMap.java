/*
 * Numbers Generation ONVIF 1 and GENERIQUE 2 in one table and DeviceType2 NVR 1 and DVR 2 in
 * another, both by ordinal. Unlisted constants read 0, and the second array is created in the
 * static block before use.
 */
package unnamed;

/**
 * Switch lookup tables for {@link Generation} and {@link DeviceType2}.
 */
public final class RecorderKindMap {
    public static final int[] $SwitchMap$unnamed$StreamProtocol = new int[Generation.values().length];
    public static final int[] $SwitchMap$unnamed$RecorderType;

    static {
        $SwitchMap$unnamed$StreamProtocol[Generation.ONVIF.ordinal()] = 1;
        $SwitchMap$unnamed$StreamProtocol[Generation.GENERIQUE.ordinal()] = 2;
        $SwitchMap$unnamed$RecorderType = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$RecorderType[DeviceType2.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$RecorderType[DeviceType2.DVR.ordinal()] = 2;
    }
}
