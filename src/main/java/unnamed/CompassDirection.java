/*
 * Lists the eight compass moves plus the zoom, iris and focus steps, each carrying two numeric ids
 * and two resource values. fromDegrees maps a heading onto one of the eight compass constants.
 */
package unnamed;

/**
 * Les commandes PTZ : les huit directions, le zoom, l'iris et la mise au point
 */
public enum CompassDirection {
    N(0, 0, 21, 21),
    S(1, 1, 22, 22),
    O(2, 2, 23, 23),
    E(3, 3, 24, 24),
    NO(4, 32, 25, 25),
    NE(5, 33, 26, 26),
    SO(6, 34, 27, 27),
    SE(7, 35, 28, 28),
    Zplus(8, 4, 11, 11),
    Zmoins(9, 5, 12, 12),
    IRISplus(10, 9, 15, 15),
    IRISmoins(11, 10, 16, 16),
    FOCUSplus(12, 7, 13, 13),
    FOCUSmoins(13, 8, 14, 14);

    /**
     * id equals the declaration order, 0 to 13; altId follows a separate numbering, and labelRes
     * equals iconRes in every constant.
     */
    public int id;
    public int altId;

    public int labelRes;

    public int iconRes;

    CompassDirection(int id, int altId, int labelRes, int iconRes) {
        this.id = id;
        this.altId = altId;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
    }

    /**
     * Each compass point covers a 45-degree sector around it, with N spanning 338 to 22, so 100
     * gives E and 350 gives N. Values below 0 or from 360 up return null.
     */
    public static CompassDirection fromDegrees(int degrees) {
        if (degrees >= 338 && degrees < 360) {
            return N;
        }
        if (degrees >= 0 && degrees < 23) {
            return N;
        }
        if (degrees >= 23 && degrees < 68) {
            return NE;
        }
        if (degrees >= 68 && degrees < 113) {
            return E;
        }
        if (degrees >= 113 && degrees < 158) {
            return SE;
        }
        if (degrees >= 158 && degrees < 203) {
            return S;
        }
        if (degrees >= 203 && degrees < 248) {
            return SO;
        }
        if (degrees >= 248 && degrees < 293) {
            return O;
        }
        if (degrees >= 293 && degrees < 338) {
            return NO;
        }
        return null;
    }
}
