/*
 * Numbers the SelectionCameraActivity.TypeSelection constants by ordinal, MULTIPLE 1 and SIMPLE 2;
 * any other constant reads 0. The table is sized from values().length, so adding a constant does
 * not put a later ordinal out of range.
 */
package unnamed;

import eu.dallevo.android.myvizeo.view.activities.SelectionCameraActivity;

/**
 * Switch lookup table for {@link SelectionCameraActivity.TypeSelection}.
 */
public final class SelectionModeMap {
    public static final int[] $SwitchMap$eu$dallevo$android$myvizeo$view$activities$SelectionCameraActivity$SelectionMode = new int[SelectionCameraActivity.TypeSelection.values().length];

    static {
        $SwitchMap$eu$dallevo$android$myvizeo$view$activities$SelectionCameraActivity$SelectionMode[SelectionCameraActivity.TypeSelection.MULTIPLE.ordinal()] = 1;
        $SwitchMap$eu$dallevo$android$myvizeo$view$activities$SelectionCameraActivity$SelectionMode[SelectionCameraActivity.TypeSelection.SIMPLE.ordinal()] = 2;
    }
}
