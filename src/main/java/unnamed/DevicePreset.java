/*
 * Holds default connection values for each product family: label, generation, device type, host,
 * port, credentials, a level and an enabled flag. Several presets share a label, such as the IP
 * camera entries, so only their generation tells them apart.
 */
package unnamed;

/**
 * Des paramètres par défaut, en fonction d'une certaine famille de produit, pour faciliter l'ajout
 * d'un nouvel appareil dans l'application
 */
public enum DevicePreset {

    Camera_IP_2018("Caméra IP", Generation.G2018, DeviceType2.IP_CAMERA, "192.168.0.64", 9000, "admin", "12345", 2, true),
    HD5xx_HD7xx("HD5xx/HD7xx", Generation.G2018, DeviceType2.NVR, "192.168.1.65", 30001, "admin", "12345", 2, true),
    HD4xx_HD6xx("HD4xx/HD6xx", Generation.G2016, DeviceType2.NVR, "192.168.1.65", 80, "admin", "12345", 1, true),
    Camera_IP_2016("Caméra IP", Generation.G2016, DeviceType2.IP_CAMERA, "192.168.0.64", 80, "admin", "12345", 1, true),
    SDxxx("SDxxx", Generation.G2013, DeviceType2.DVR, "192.168.1.64", 8000, "admin", "12345", 0, true),
    HDxxx("HD1xx/HD2xx", Generation.G2013, DeviceType2.NVR, "192.168.1.64", 8000, "admin", "12345", 0, true),
    Camera_IP_2013("Caméra IP", Generation.G2013, DeviceType2.IP_CAMERA, "192.168.1.64", 8000, "admin", "12345", 0, true),
    /**
     * Only this preset is disabled; like the RTSP/HLS and ONVIF presets, it has an empty host.
     */
    HD200("HD200", Generation.G2008, DeviceType2.NVR, "", 37777, "admin", "admin", 0, false),
    EHxxx("EHxxx", Generation.G2008, DeviceType2.DVR, "192.168.1.108", 37777, "admin", "admin", 0, true),
    RTSP_HLS("Flux RTSP ou HLS", Generation.GENERIQUE, DeviceType2.IP_CAMERA, "", 554, "admin", "", 1, true),
    ONVIF("ONVIF", Generation.ONVIF, DeviceType2.IP_CAMERA, "", 80, "admin", "", 1, true);

    /**
     * Levels used by the presets: G2008 and G2013 entries use 0, G2016 and the RTSP/HLS and ONVIF
     * entries use 1, and G2018 entries use 2. These fields are public, static and not final.
     */
    public static int LEVEL_LOW = 0;
    public static int LEVEL_MID = 1;
    public static int LEVEL_HIGH = 2;

    public String label;
    public Generation generation;
    public DeviceType2 deviceType;
    public String host;
    public int port;
    public String username;
    public String password;
    public int level;
    public boolean enabled;

    DevicePreset(String label, Generation generation, DeviceType2 deviceType, String host, int port, String username, String password, int level, boolean enabled) {
        this.label = label;
        this.generation = generation;
        this.deviceType = deviceType;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.level = level;
        this.enabled = enabled;
    }
}
