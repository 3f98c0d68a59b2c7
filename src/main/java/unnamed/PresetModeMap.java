/*
 * Four ordinal-indexed ViewMode tables that give the same constants different numbers. The first
 * two number only PRESET and ALARMES, in opposite order: PRESET is 1 in the first table and 2 in
 * the second. The last two are identical, with PRESET 1, ALARMES 2, REGLAGES 3, NORMAL 4. Unlisted
 * constants read 0, and each table after the first is allocated in the static block before it is
 * written.
 */
package unnamed;

/**
 * Switch lookup tables for {@link ViewMode}.
 */
public final class PresetModeMap {
    public static final int[] $SwitchMap$unnamed$PanelMode = new int[ViewMode.values().length];
    public static final int[] $SwitchMap$unnamed$PanelMode$;
    public static final int[] $SwitchMap$unnamed$PanelMode$$;
    public static final int[] $SwitchMap$unnamed$PanelMode$$$;

    static {
        $SwitchMap$unnamed$PanelMode[ViewMode.PRESET.ordinal()] = 1;
        $SwitchMap$unnamed$PanelMode[ViewMode.ALARMES.ordinal()] = 2;
        $SwitchMap$unnamed$PanelMode$ = new int[ViewMode.values().length];
        $SwitchMap$unnamed$PanelMode$[ViewMode.ALARMES.ordinal()] = 1;
        $SwitchMap$unnamed$PanelMode$[ViewMode.PRESET.ordinal()] = 2;
        $SwitchMap$unnamed$PanelMode$$ = new int[ViewMode.values().length];
        $SwitchMap$unnamed$PanelMode$$[ViewMode.PRESET.ordinal()] = 1;
        $SwitchMap$unnamed$PanelMode$$[ViewMode.ALARMES.ordinal()] = 2;
        $SwitchMap$unnamed$PanelMode$$[ViewMode.REGLAGES.ordinal()] = 3;
        $SwitchMap$unnamed$PanelMode$$[ViewMode.NORMAL.ordinal()] = 4;
        $SwitchMap$unnamed$PanelMode$$$ = new int[ViewMode.values().length];
        $SwitchMap$unnamed$PanelMode$$$[ViewMode.PRESET.ordinal()] = 1;
        $SwitchMap$unnamed$PanelMode$$$[ViewMode.ALARMES.ordinal()] = 2;
        $SwitchMap$unnamed$PanelMode$$$[ViewMode.REGLAGES.ordinal()] = 3;
        $SwitchMap$unnamed$PanelMode$$$[ViewMode.NORMAL.ordinal()] = 4;
    }
}
