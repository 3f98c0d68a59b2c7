package unnamed;

/**
 * Switch lookup table for {@link DeviceTypes.Category}.
 */
public final class CameraKindMap {
    /**
     * The three categories map to 1, 2 and 3. Any category added later reads 0.
     */
    public static final int[] $SwitchMap$unnamed$DeviceTypes$Category = new int[DeviceTypes.Category.values().length];

    static {
        $SwitchMap$unnamed$DeviceTypes$Category[DeviceTypes.Category.ENREGISTREUR.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceTypes$Category[DeviceTypes.Category.CAMERA.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceTypes$Category[DeviceTypes.Category.AUTRE.ordinal()] = 3;
    }
}
