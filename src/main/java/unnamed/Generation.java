/*
 * Lists device generations with an integer code and a year label, and the two non-year entries use
 * negative codes and empty labels. fromCode scans the values and returns null for an unknown code.
 */
package unnamed;

public enum Generation {
    G2008(0, "2008"),
    G2013(1, "2013"),
    G2016(2, "2016"),
    G2018(3, "2018"),
    GENERIQUE(-1, ""),
    ONVIF(-2, "");

    public int code;
    public String label;

    Generation(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public static Generation fromCode(int code) {
        for (Generation generation : values()) {
            if (code == generation.code) {
                return generation;
            }
        }
        return null;
    }
}
