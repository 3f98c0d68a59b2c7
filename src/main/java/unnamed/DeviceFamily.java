package unnamed;

/**
 * Les familles de caractéristiques/capacités des appareils
 */
@Deprecated
public enum DeviceFamily {
    /**
     * DeviceInfo2 stores these as constant names and reads them back with valueOf, so renaming a
     * constant breaks reading existing parcels and rows.
     */
    ANALOGIQUE,
    IP,
    IP_CAMERA,
    HYBRIDE,
    RTSP_HLS
}
