/*
 * Two one-entry tables over MediaSource.ConnectionState: the first gives CONNEXION_EN_COURS 1 and
 * the second gives CONNECTE 1. Every other constant reads 0 in each table.
 */
package unnamed;

/**
 * Switch lookup tables for {@link MediaSource.ConnectionState}.
 */
public final class StateTransitionMap {
    public static final int[] $SwitchMap$unnamed$ConnectionManager$State = new int[MediaSource.ConnectionState.values().length];
    public static final int[] $SwitchMap$unnamed$ConnectionManager$State$;

    static {
        $SwitchMap$unnamed$ConnectionManager$State[MediaSource.ConnectionState.CONNEXION_EN_COURS.ordinal()] = 1;
        $SwitchMap$unnamed$ConnectionManager$State$ = new int[MediaSource.ConnectionState.values().length];
        $SwitchMap$unnamed$ConnectionManager$State$[MediaSource.ConnectionState.CONNECTE.ordinal()] = 1;
    }
}
