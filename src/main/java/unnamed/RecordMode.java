package unnamed;

public enum RecordMode {
    /***
     * Toujours en enregistrement
     */
    NORMAL("Normal", 0),

    /***
     * Enregistrement s'il y a de la détection de mouvement
     */
    DM("Détection de mouvement", 1),

    /***
     * Enregistrement s'il y a une alarme
     */
    ALARME("Alarme", 2);

    public String label;
    public int code;

    RecordMode(String label, int code) {
        this.label = label;
        this.code = code;
    }

    /**
     * Returns null for an unknown code. label is display text, not a key.
     */
    public static RecordMode fromCode(int code) {
        for (RecordMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return null;
    }
}
