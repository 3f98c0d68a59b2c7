/*
 * Six ordinal-indexed tables in three pairs: two for Generation, two for DeviceType2 and two for
 * MediaSource.ConnectionState. Each gives a case number per listed constant and 0 for the rest.
 * Every table except the first is allocated inside the static block before its writes.
 */
package unnamed;

/**
 * Switch lookup tables for protocols, recorder types and connection states.
 */
public final class DeviceStateMap {
    public static final int[] $SwitchMap$unnamed$StreamProtocol = new int[Generation.values().length];
    public static final int[] $SwitchMap$unnamed$RecorderType;
    public static final int[] $SwitchMap$unnamed$StreamProtocol$;
    public static final int[] $SwitchMap$unnamed$RecorderType$;
    public static final int[] $SwitchMap$unnamed$ConnectionManager$State;
    public static final int[] $SwitchMap$unnamed$ConnectionManager$State$;

    static {
        $SwitchMap$unnamed$StreamProtocol[Generation.ONVIF.ordinal()] = 1;
        $SwitchMap$unnamed$StreamProtocol[Generation.GENERIQUE.ordinal()] = 2;
        $SwitchMap$unnamed$RecorderType = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$RecorderType[DeviceType2.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$RecorderType[DeviceType2.DVR.ordinal()] = 2;
        // The $-suffixed Generation and DeviceType2 tables hold the same numbers as the unsuffixed
        // ones (ONVIF 1, GENERIQUE 2; NVR 1, DVR 2) but are separate arrays, so writing to one
        // leaves the other unchanged.
        $SwitchMap$unnamed$StreamProtocol$ = new int[Generation.values().length];
        $SwitchMap$unnamed$StreamProtocol$[Generation.ONVIF.ordinal()] = 1;
        $SwitchMap$unnamed$StreamProtocol$[Generation.GENERIQUE.ordinal()] = 2;
        $SwitchMap$unnamed$RecorderType$ = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$RecorderType$[DeviceType2.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$RecorderType$[DeviceType2.DVR.ordinal()] = 2;
        $SwitchMap$unnamed$ConnectionManager$State = new int[MediaSource.ConnectionState.values().length];
        $SwitchMap$unnamed$ConnectionManager$State[MediaSource.ConnectionState.CONNECTE.ordinal()] = 1;
        $SwitchMap$unnamed$ConnectionManager$State[MediaSource.ConnectionState.CONNEXION_EN_COURS.ordinal()] = 2;
        $SwitchMap$unnamed$ConnectionManager$State[MediaSource.ConnectionState.DECONNECTE.ordinal()] = 3;
        // Unlike the unsuffixed state table, this one skips CONNEXION_EN_COURS: CONNECTE is 1,
        // DECONNECTE is 2 and CONNEXION_EN_COURS reads 0. The same constant therefore gets a
        // different number depending on which table is read.
        $SwitchMap$unnamed$ConnectionManager$State$ = new int[MediaSource.ConnectionState.values().length];
        $SwitchMap$unnamed$ConnectionManager$State$[MediaSource.ConnectionState.CONNECTE.ordinal()] = 1;
        $SwitchMap$unnamed$ConnectionManager$State$[MediaSource.ConnectionState.DECONNECTE.ordinal()] = 2;
    }
}
