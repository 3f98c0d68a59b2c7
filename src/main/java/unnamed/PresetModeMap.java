package unnamed;

/**
 * Switch lookup tables for {@link PanelMode}.
 */
public final class PresetModeMap {
    public static final int[] $SwitchMap$unnamed$PanelMode = new int[PanelMode.values().length];
    /**
     * The four tables serve separate switches and number the modes differently. Here ALARMES is 1
     * and PRESET is 2, the reverse of the first table.
     */
    public static final int[] $SwitchMap$unnamed$PanelMode$;
    /**
     * This table and the next also cover REGLAGES and NORMAL. In the first two tables those modes
     * read 0.
     */
    public static final int[] $SwitchMap$unnamed$PanelMode$$;
    public static final int[] $SwitchMap$unnamed$PanelMode$$$;

    static {
        $SwitchMap$unnamed$PanelMode[PanelMode.PRESET.ordinal()] = 1;
        $SwitchMap$unnamed$PanelMode[PanelMode.ALARMES.ordinal()] = 2;
        $SwitchMap$unnamed$PanelMode$ = new int[PanelMode.values().length];
        $SwitchMap$unnamed$PanelMode$[PanelMode.ALARMES.ordinal()] = 1;
        $SwitchMap$unnamed$PanelMode$[PanelMode.PRESET.ordinal()] = 2;
        $SwitchMap$unnamed$PanelMode$$ = new int[PanelMode.values().length];
        $SwitchMap$unnamed$PanelMode$$[PanelMode.PRESET.ordinal()] = 1;
        $SwitchMap$unnamed$PanelMode$$[PanelMode.ALARMES.ordinal()] = 2;
        $SwitchMap$unnamed$PanelMode$$[PanelMode.REGLAGES.ordinal()] = 3;
        $SwitchMap$unnamed$PanelMode$$[PanelMode.NORMAL.ordinal()] = 4;
        $SwitchMap$unnamed$PanelMode$$$ = new int[PanelMode.values().length];
        $SwitchMap$unnamed$PanelMode$$$[PanelMode.PRESET.ordinal()] = 1;
        $SwitchMap$unnamed$PanelMode$$$[PanelMode.ALARMES.ordinal()] = 2;
        $SwitchMap$unnamed$PanelMode$$$[PanelMode.REGLAGES.ordinal()] = 3;
        $SwitchMap$unnamed$PanelMode$$$[PanelMode.NORMAL.ordinal()] = 4;
    }
}
