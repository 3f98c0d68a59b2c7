/*
 * Maps each TypeReferenceListFragment.TypeCategory ordinal to a case number: ENREGISTREUR 1,
 * CAMERA 2, AUTRE 3. Any other constant reads 0 because new int arrays are zero-filled.
 */
package unnamed;

/**
 * Switch lookup table for {@link TypeReferenceListFragment.TypeCategory}.
 */
public final class CameraKindMap {
    public static final int[] $SwitchMap$unnamed$DeviceTypes$Category = new int[TypeReferenceListFragment.TypeCategory.values().length];

    static {
        $SwitchMap$unnamed$DeviceTypes$Category[TypeReferenceListFragment.TypeCategory.ENREGISTREUR.ordinal()] = 1;
        $SwitchMap$unnamed$DeviceTypes$Category[TypeReferenceListFragment.TypeCategory.CAMERA.ordinal()] = 2;
        $SwitchMap$unnamed$DeviceTypes$Category[TypeReferenceListFragment.TypeCategory.AUTRE.ordinal()] = 3;
    }
}
