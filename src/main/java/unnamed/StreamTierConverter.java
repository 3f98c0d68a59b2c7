/*
 * Maps a stream tier to its level for storage, and null to null.
 */
package unnamed;

public class StreamTierConverter {
    public static Integer toInteger(StreamTier fluxType) {
        return fluxType == null ? null : fluxType.level;
    }
}
