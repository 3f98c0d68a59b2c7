package unnamed

import android.content.Context
import android.database.Cursor
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over the rows of a cursor: each item is bound with the cursor moved to
 * its row. The adapter owns the cursor and closes it when it is swapped or released.
 */
abstract class CursorAdapterBase(protected val context: Context, private var cursor: Cursor?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder?, cursor: Cursor?)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val c = cursor
        if (c != null && c.moveToPosition(position)) {
            onBindViewHolder(holder, c)
        }
    }

    override fun getItemCount(): Int {
        return cursor?.count ?: 0
    }

    fun swapCursor(newCursor: Cursor?) {
        if (newCursor === cursor) {
            return
        }
        val old = cursor
        cursor = newCursor
        old?.close()
        notifyDataSetChanged()
    }

    fun release() {
        cursor?.close()
        cursor = null
    }
}
