package unnamed;

import java.util.Objects;

/**
 * Simple class for holding a strong reference to a listener.
 *
 * @param <L> listener type.
 */
public final class ListenerHolder<L> {
    /**
     * The listener managed by this object. {@code null} if there is no
     * listener. Volatile so that clearing the listener is visible across
     * threads.
     */
    private volatile L listener;

    /**
     * Set the listener to {@code null}.
     */
    public final void clear() {
        listener = null;
    }

    /**
     * Helper class for identifying a listener registration. Two keys
     * for the same listener and event type are equal.
     *
     * @param <L> listener type.
     */
    public static final class ListenerKey<L> {
        /**
         * The listener this key refers to.
         */
        private L listener;

        /**
         * The id for the type of event this listener is listening for.
         */
        private String listenerType;

        /**
         * Two keys are equal if they refer to the same listener object and
         * represent the same event type.
         *
         * @param o the object to test for equality.
         * @return true if objects are equal.
         */
        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Generics are erased at run time, so a key with any type parameter can equal this
            // one.
            if (!(o instanceof ListenerKey)) {
                return false;
            }
            ListenerKey other = (ListenerKey) o;
            // Listeners are compared by identity and event types by value; listenerType may be
            // null here.
            return this.listener == other.listener && Objects.equals(this.listenerType, other.listenerType);
        }

        /**
         * As {@link #equals} defines two keys as being equal if and only if
         * their listeners and event types match, we must ensure that their
         * hash codes are also equal to match.
         *
         * @return hash code.
         */
        @Override
        public final int hashCode() {
            // Uses the identity hash to match the identity check in equals; e.g. identity hash 5
            // and type hash 2 give 5 * 31 + 2 = 157.
            return System.identityHashCode(this.listener) * 31 + Objects.hashCode(this.listenerType);
        }
    }
}
