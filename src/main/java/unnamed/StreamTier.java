package unnamed;

public enum StreamTier {
    PRINCIPAL(0),

    SECONDAIRE(1),

    TERTIAIRE(2);

    public int level;

    /***
     * @param level Entre 0 (min) et 2 (max) en partant de Principal à Tertiaire
     */
    StreamTier(int level) {
        this.level = level;
    }

    /**
     * Returns null when no tier has this level, for example 3 or -1.
     */
    public static StreamTier fromLevel(int level) {
        for (StreamTier tier : values()) {
            if (tier.level == level) {
                return tier;
            }
        }
        return null;
    }
}
