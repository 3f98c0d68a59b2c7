/*
 * Pairs each named alarm kind with French and English labels and a major/minor code pair, so the
 * main_type and sub_type numbers read by ALARM_CB can be turned into a named kind. getType does
 * the lookup from numbers to constant.
 */
package eu.dallevo.android.g2018lib2.interfaces

enum class ALARM_TYPE(val nom: String, val nomAnglais: String, val majorType: Int, val minorType: Int) {

    DETECTION_MVT               ("Détection de mouvement", "Motion detection", 1, 2) ,
    INTEL_BARRIERE_SIMPLE       ("Barrière virtuelle unique", "Single trip wire", 6, 21) ,
    INTEL_BARRIERE_DOUBLE       ("Double barrière virtuelle", "Multi trip wire", 6, 25) ,
    INTEL_PERIMETRE             ("Périmètre", "Perimeter ", 6, 24) ,
    INTEL_OBJET_ABANDONNE       ("Objet abandonné", "Object left", 6, 28) ,
    INTEL_OBJET_DISPARU         ("Disparition d'objet", "Object move", 6, 29) ,
    INTEL_RODE                  ("Rôde", "Loiter", 6, 26) ,
    INTEL_RODE_MULTIPLE         ("Rôde multiple", "Multi loiter", 6, 27) ,
    INTEL_VITESSE_ANORMALE      ("Vitesse anormale", "Abnormal speed", 6,       30) ,
    INTEL_SENS_DE_PASSAGE       ("Sens de passage", "Converse", 6,       31) ,
    INTEL_STATIONNEMENT_ILLEGAL ("Stationnement illégal", "No parking", 6,      32),
    INTEL_MAUVAIS_SIGNAL        ("Mauvais signal", "Bad signal", 6, 34);

companion object {
    /**
     * Scans values() in declaration order and returns the entry matching both codes, or null if
     * none does. Each pair is distinct, so at most one entry can match. Example: (6, 24) gives
     * INTEL_PERIMETRE, while (6, 22) or (1, 21) gives null.
     */
    fun getType(major: Int, minor: Int) : ALARM_TYPE? {
        for (type in ALARM_TYPE.values()) {
            if (major == type.majorType && minor == type.minorType) return type
        }
        return null
    }
}
}
