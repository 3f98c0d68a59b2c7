/*
 * Numbers five PlayerEvent constants 1 to 5 by ordinal, from VRP_FIRSTFRAME to CP_CONNECT_FAILED
 * in the order written. Every other constant reads 0, so only these five get a non-zero case.
 */
package unnamed;

/**
 * Switch lookup table for {@link PlayerEvent}.
 */
public final class PlayerEventMap {
    public static final int[] $SwitchMap$unnamed$PlayerEvent = new int[PlayerEvent.values().length];

    static {
        $SwitchMap$unnamed$PlayerEvent[PlayerEvent.VRP_FIRSTFRAME.ordinal()] = 1;
        $SwitchMap$unnamed$PlayerEvent[PlayerEvent.PLP_BUILD_STARTING.ordinal()] = 2;
        $SwitchMap$unnamed$PlayerEvent[PlayerEvent.PLP_PLAY_SUCCESSFUL.ordinal()] = 3;
        $SwitchMap$unnamed$PlayerEvent[PlayerEvent.CP_ERROR_NODATA_TIMEOUT.ordinal()] = 4;
        $SwitchMap$unnamed$PlayerEvent[PlayerEvent.CP_CONNECT_FAILED.ordinal()] = 5;
    }
}
