package unnamed

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag selection over a RecyclerView. startSelection(position), called on a long press, starts it;
 * while the finger moves, the items between the start item and the item under the finger are
 * reported as selected, and those the range leaves again as unselected; lifting the finger ends it.
 */
class SelectionTracker : RecyclerView.OnItemTouchListener {

    /**
     * The start item is reported alone by onSelectionStarted, never in a range.
     */
    abstract class SimpleSelectionListener {
        open fun onSelectionStarted(start: Int) {}
        open fun onSelectionFinished(end: Int) {}
        open fun onRangeSelected(start: Int, end: Int, isSelected: Boolean) {}
    }

    private var listener: SimpleSelectionListener? = null
    private var active = false
    private var startPosition = RecyclerView.NO_POSITION
    private var rangeStart = RecyclerView.NO_POSITION
    private var rangeEnd = RecyclerView.NO_POSITION

    fun setListener(listener: SimpleSelectionListener): SelectionTracker {
        this.listener = listener
        return this
    }

    fun startSelection(position: Int) {
        active = true
        startPosition = position
        rangeStart = position
        rangeEnd = position
        listener?.onSelectionStarted(position)
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (active) {
            onTouchEvent(rv, e)
        }
        return active
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        if (!active) {
            return
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val child = rv.findChildViewUnder(e.x, e.y) ?: return
                val position = rv.getChildAdapterPosition(child)
                if (position != RecyclerView.NO_POSITION) {
                    moveTo(position)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                active = false
                listener?.onSelectionFinished(if (rangeEnd != startPosition) rangeEnd else rangeStart)
            }
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    /**
     * The range always holds the start item; only the items that enter or leave it are reported.
     */
    private fun moveTo(position: Int) {
        val newStart = minOf(startPosition, position)
        val newEnd = maxOf(startPosition, position)
        if (newStart < rangeStart) listener?.onRangeSelected(newStart, rangeStart - 1, true)
        if (newStart > rangeStart) listener?.onRangeSelected(rangeStart, newStart - 1, false)
        if (newEnd > rangeEnd) listener?.onRangeSelected(rangeEnd + 1, newEnd, true)
        if (newEnd < rangeEnd) listener?.onRangeSelected(newEnd + 1, rangeEnd, false)
        rangeStart = newStart
        rangeEnd = newEnd
    }
}
