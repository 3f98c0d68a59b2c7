/*
 * Numbers the PlaybackState constants by ordinal: INITIALISE 1, ECHEC 2, CHARGEMENT 3, LECTURE 4.
 * Any other constant reads 0.
 */
package unnamed;

/**
 * Switch lookup table for {@link PlaybackState}.
 */
public final class LoadStateMap {
    public static final int[] $SwitchMap$unnamed$PlaybackState = new int[PlaybackState.values().length];

    static {
        $SwitchMap$unnamed$PlaybackState[PlaybackState.INITIALISE.ordinal()] = 1;
        $SwitchMap$unnamed$PlaybackState[PlaybackState.ECHEC.ordinal()] = 2;
        $SwitchMap$unnamed$PlaybackState[PlaybackState.CHARGEMENT.ordinal()] = 3;
        $SwitchMap$unnamed$PlaybackState[PlaybackState.LECTURE.ordinal()] = 4;
    }
}
