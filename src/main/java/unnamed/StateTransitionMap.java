package unnamed;

/**
 * Switch lookup tables for {@link ConnectionManager.State}.
 */
public final class StateTransitionMap {
    /**
     * Each table lists only one state: CONNEXION_EN_COURS in the first and CONNECTE in the second.
     * Every other state reads 0.
     */
    public static final int[] $SwitchMap$unnamed$ConnectionManager$State = new int[ConnectionManager.State.values().length];
    public static final int[] $SwitchMap$unnamed$ConnectionManager$State$;

    static {
        $SwitchMap$unnamed$ConnectionManager$State[ConnectionManager.State.CONNEXION_EN_COURS.ordinal()] = 1;
        $SwitchMap$unnamed$ConnectionManager$State$ = new int[ConnectionManager.State.values().length];
        $SwitchMap$unnamed$ConnectionManager$State$[ConnectionManager.State.CONNECTE.ordinal()] = 1;
    }
}
