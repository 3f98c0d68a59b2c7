/*
 * Builds lookup tables that turn an enum constant's ordinal into a small case number for branching
 * on Generation and DeviceType2 values. Each table is sized from values() of its enum, so every
 * constant has a slot, and lookups for constants a table leaves unset return 0. All tables are
 * final and are filled once during class initialization. Several hold identical contents.
 */
package unnamed;

/**
 * Ordinal lookup tables for switches over Generation and DeviceType2.
 */
public final class DeviceSwitchMaps {
    /**
     * Created at its declaration, which runs before the static block in text order, so the writes
     * below find it in place. G2008 through G2018 map to 1 through 4, while ONVIF and GENERIQUE
     * look up 0. $SwitchMap$unnamed$DeviceProtocol$$$ holds the same.
     */
    public static final int[] $SwitchMap$unnamed$DeviceProtocol = new int[Generation.values().length];
    /**
     * Declared blank and assigned in the static block. Only DVR maps to 1, so NVR and IP_CAMERA
     * look up 0.
     */
    public static final int[] $SwitchMap$unnamed$DeviceType;
    /**
     * DVR, NVR and IP_CAMERA map to 1, 2 and 3, the same contents as
     * $SwitchMap$unnamed$DeviceType$$$$$.
     */
    public static final int[] $SwitchMap$unnamed$DeviceType$;
    /**
     * NVR maps to 1 and IP_CAMERA to 2, with DVR left at 0. The next table and the two tables
     * ending in six and seven dollar signs match it.
     */
    public static final int[] $SwitchMap$unnamed$DeviceType$$;
    public static final int[] $SwitchMap$unnamed$DeviceType$$$;
    /**
     * Covers six Generation constants: ONVIF is 1, GENERIQUE is 2, and G2008 through G2018 are 3
     * to 6. $SwitchMap$unnamed$DeviceProtocol$$ holds the same.
     */
    public static final int[] $SwitchMap$unnamed$DeviceProtocol$;
    /**
     * DVR maps to 1 and NVR to 2, and IP_CAMERA is left at 0 here.
     */
    public static final int[] $SwitchMap$unnamed$DeviceType$$$$;
    public static final int[] $SwitchMap$unnamed$DeviceType$$$$$;
    public static final int[] $SwitchMap$unnamed$DeviceType$$$$$$;
    public static final int[] $SwitchMap$unnamed$DeviceType$$$$$$$;
    public static final int[] $SwitchMap$unnamed$DeviceProtocol$$;
    public static final int[] $SwitchMap$unnamed$DeviceProtocol$$$;

    static {
        // Each index comes from ordinal() at class load, so reordering or adding enum constants
        // keeps every table aligned without edits. Each array is created before its entries are
        // written. For example, in the first DeviceType2 table DVR looks up 1 and NVR looks up 0.
        $SwitchMap$unnamed$DeviceProtocol[Generation.G2008.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceProtocol[Generation.G2013.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceProtocol[Generation.G2016.ordinal()] = 3;
        $SwitchMap$unnamed$DeviceProtocol[Generation.G2018.ordinal()] = 4;
        $SwitchMap$unnamed$DeviceType = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$DeviceType[DeviceType2.DVR.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceType$ = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$DeviceType$[DeviceType2.DVR.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceType$[DeviceType2.NVR.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceType$[DeviceType2.IP_CAMERA.ordinal()] = 3;
        $SwitchMap$unnamed$DeviceType$$ = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$DeviceType$$[DeviceType2.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceType$$[DeviceType2.IP_CAMERA.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceType$$$ = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$DeviceType$$$[DeviceType2.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceType$$$[DeviceType2.IP_CAMERA.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceProtocol$ = new int[Generation.values().length];
        $SwitchMap$unnamed$DeviceProtocol$[Generation.ONVIF.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceProtocol$[Generation.GENERIQUE.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceProtocol$[Generation.G2008.ordinal()] = 3;
        $SwitchMap$unnamed$DeviceProtocol$[Generation.G2013.ordinal()] = 4;
        $SwitchMap$unnamed$DeviceProtocol$[Generation.G2016.ordinal()] = 5;
        $SwitchMap$unnamed$DeviceProtocol$[Generation.G2018.ordinal()] = 6;
        $SwitchMap$unnamed$DeviceType$$$$ = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$DeviceType$$$$[DeviceType2.DVR.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceType$$$$[DeviceType2.NVR.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceType$$$$$ = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$DeviceType$$$$$[DeviceType2.DVR.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceType$$$$$[DeviceType2.NVR.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceType$$$$$[DeviceType2.IP_CAMERA.ordinal()] = 3;
        $SwitchMap$unnamed$DeviceType$$$$$$ = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$DeviceType$$$$$$[DeviceType2.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceType$$$$$$[DeviceType2.IP_CAMERA.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceType$$$$$$$ = new int[DeviceType2.values().length];
        $SwitchMap$unnamed$DeviceType$$$$$$$[DeviceType2.NVR.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceType$$$$$$$[DeviceType2.IP_CAMERA.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceProtocol$$ = new int[Generation.values().length];
        $SwitchMap$unnamed$DeviceProtocol$$[Generation.ONVIF.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceProtocol$$[Generation.GENERIQUE.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceProtocol$$[Generation.G2008.ordinal()] = 3;
        $SwitchMap$unnamed$DeviceProtocol$$[Generation.G2013.ordinal()] = 4;
        $SwitchMap$unnamed$DeviceProtocol$$[Generation.G2016.ordinal()] = 5;
        $SwitchMap$unnamed$DeviceProtocol$$[Generation.G2018.ordinal()] = 6;
        $SwitchMap$unnamed$DeviceProtocol$$$ = new int[Generation.values().length];
        $SwitchMap$unnamed$DeviceProtocol$$$[Generation.G2008.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceProtocol$$$[Generation.G2013.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceProtocol$$$[Generation.G2016.ordinal()] = 3;
        $SwitchMap$unnamed$DeviceProtocol$$$[Generation.G2018.ordinal()] = 4;
    }
}
