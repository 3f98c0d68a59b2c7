/*
 * Holds a pair of strings, written as fields 1 and 2, and turns it into wire bytes. computeSize
 * and writeTo use the same tests, so a null or empty string is neither counted nor written, and
 * both then add the base class's part. Clones go through deepCopy. equals and hashCode cover both
 * strings and non-empty unknown fields. emptyArray hands out one shared zero-length array for use
 * as a default.
 */
package unnamed;

import com.google.android.gms.internal.clearcut.zzbn;
import com.google.android.gms.internal.clearcut.zzft;

public final class KeyValuePair extends BaseMessage implements Cloneable {
    /**
     * volatile so a thread that reads a non-null value also sees the array that was fully built
     * under the lock.
     */
    private static volatile KeyValuePair[] emptyCache;
    private String name = "";
    private String value = "";

    public KeyValuePair() {
        super();
        this.unknownFields = null;
        this.cachedSize = -1;
    }

    /**
     * The first check skips the lock once the array exists. The second check, inside the lock,
     * stops two threads that both saw null from each building one. Callers get the same
     * zero-length instance every time.
     */
    public static KeyValuePair[] emptyArray() {
        if (emptyCache == null) {
            synchronized (Internal.LOCK) {
                if (emptyCache == null) {
                    emptyCache = new KeyValuePair[0];
                }
            }
        }
        return emptyCache;
    }

    /**
     * No field is replaced after the base-class copy. Both fields are immutable Strings, so a
     * shared reference can't let one copy change the other.
     */
    private KeyValuePair deepCopy() {
        KeyValuePair cloned;
        try {
            cloned = ((KeyValuePair)super.cloneMessage());
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
        return cloned;
    }

    @Override
    protected final int computeSize() {
        int rtn = super.computeSize();
        // Example: name "id" costs one tag byte, one length byte and two data bytes, 4 in all.
        if (name != null && !name.equals("")) {
            rtn += CodedWriter.computeStringSize(1, name);
        }
        if (value != null && !value.equals("")) {
            rtn += CodedWriter.computeStringSize(2, value);
        }
        return rtn;
    }

    @Override
    public final void writeTo(CodedWriter output)
            throws zzbn.zzc, zzft {
        // Uses the same skip tests as computeSize; a change to one test without the other makes
        // the counted size differ from the bytes written.
        if (name != null && !name.equals("")) {
            output.writeString(1, name);
        }
        if (value != null && !value.equals("")) {
            output.writeString(2, value);
        }
        super.writeTo(output);
    }

    @Override
    public final BaseMessage cloneMessage()
            throws CloneNotSupportedException {
        return (KeyValuePair) clone();
    }

    @Override
    public final MessageLite cloneAsMessage()
            throws CloneNotSupportedException {
        return (KeyValuePair) clone();
    }

    @Override
    public final Object clone() {
        return deepCopy();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof KeyValuePair)) {
            return false;
        }
        KeyValuePair other = (KeyValuePair) obj;
        // A null name equals only a null name. A non-null name uses String.equals, which is false
        // against null.
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!this.value.equals(other.value)) {
            return false;
        }
        // Null and empty unknown fields are treated as the same absent state on both sides.
        if (this.unknownFields != null && !this.unknownFields.isEmpty()) {
            return this.unknownFields.equals(other.unknownFields);
        }
        return other.unknownFields == null || other.unknownFields.isEmpty();
    }

    @Override
    public final int hashCode() {
        // Expands to 31*(31*(31*seed+nameHash)+valueHash)+unknownHash. This is the usual
        // seed-then-31*h+x chain with each multiply moved forward, so equal pairs still hash
        // equally.
        int rtn = 31 * (getClass().getName().hashCode() + 527);
        int hashCode;
        if (this.name == null) {
            hashCode = 0;
        } else {
            hashCode = this.name.hashCode();
        }
        rtn = 31 * (rtn + hashCode);
        if (this.value == null) {
            hashCode = 0;
        } else {
            hashCode = this.value.hashCode();
        }
        rtn = 31 * (rtn + hashCode);
        if (this.unknownFields == null || this.unknownFields.isEmpty()) {
            hashCode = 0;
        } else {
            hashCode = this.unknownFields.hashCode();
        }
        rtn = rtn + hashCode;
        return rtn;
    }
}
