package unnamed;

/**
 * Ce que reconnait l'application comme etant un type d'appareil
 */
public enum DeviceType2 {
    DVR(0),
    NVR(1),
    IP_CAMERA(2),
    HYBRIDE(3);

    public int code;

    DeviceType2(int code) {
        this.code = code;
    }

    /**
     * Codes run from 0 to 3. Any other value gives null.
     */
    public static DeviceType2 fromCode(int code) {
        for (DeviceType2 type : values()) {
            if (code == type.code) {
                return type;
            }
        }
        return null;
    }
}
