package unnamed

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves `space` pixels under the last row of a list or grid, so that the floating buttons over
 * its bottom never hide the last items.
 */
class SpacingDecoration(private val space: Int, private val spanCount: Int = 1) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = state.itemCount
        val lastRowSize = if (count % spanCount == 0) spanCount else count % spanCount
        if (position != RecyclerView.NO_POSITION && position >= count - lastRowSize) {
            outRect.bottom = space
        }
    }
}
