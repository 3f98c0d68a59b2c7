package unnamed

/**
 * An augmented HashSet implementation that supports change tracking.
 * The listener is notified with the new size every time the set of
 * elements changes (addition, removal or clearing).
 */
open class ObservableStringSet : HashSet<String>() {
    private var listener: SizeListener? = null

    /**
     * Receives the size of the set after each change.
     */
    interface SizeListener {
        fun onSizeChanged(size: Int)
    }

    fun setListener(listener: SizeListener?) {
        this.listener = listener
    }

    /**
     * The listener fires on every call, even when nothing changed; adding a duplicate reports the
     * same size again.
     */
    override fun add(element: String): Boolean {
        val result = super.add(element)
        listener?.onSizeChanged(size)
        return result
    }

    override fun addAll(elements: Collection<String>): Boolean {
        // HashSet's inherited addAll calls add per element, so the listener fires once per element
        // and then once more here.
        val result = super.addAll(elements)
        listener?.onSizeChanged(size)
        return result
    }

    override fun remove(element: String): Boolean {
        val result = super.remove(element)
        listener?.onSizeChanged(size)
        return result
    }

    override fun clear() {
        super.clear()
        listener?.onSizeChanged(size)
    }

    override fun iterator(): MutableIterator<String> {
        val delegate = super.iterator()
        return object : MutableIterator<String> {
            override fun hasNext(): Boolean = delegate.hasNext()
            override fun next(): String = delegate.next()
            override fun remove() {
                delegate.remove()
                listener?.onSizeChanged(size)
            }
        }
    }
}
