/*
 * Holds a message with a byte field (1), a repeated byte field (2) and a string field (4), and
 * turns it into protocol-buffer wire bytes. computeSize and writeTo visit these fields in the same
 * order and skip the same defaults and null entries, so the size counted matches the bytes
 * written, and both finish with the base class's part. clone, cloneMessage and cloneAsMessage all
 * go through deepCopy. equals and hashCode cover data, label, the chunks and unknown fields,
 * treating null and empty unknown fields alike.
 */
package unnamed;

import com.google.android.gms.internal.clearcut.zzbn;
import com.google.android.gms.internal.clearcut.zzft;

import java.util.Arrays;

public final class BytesMessage extends BaseMessage
        implements Cloneable {

    /**
     * Arrays.equals compares contents, so any zero-length array counts as unset and field 1 is
     * left out, not only this shared instance.
     */
    private byte[] data = EmptyArrays.EMPTY_BYTES;
    private String label = "";
    /**
     * Entries may be null; such entries are skipped both when sizing and when writing.
     */
    private byte[][] chunks = EmptyArrays.EMPTY_BYTES_2D;
    private boolean enabled = false;

    public BytesMessage() {
        super();
        this.unknownFields = null;
        // -1 is a value no real size can take, so it can't be mistaken for a computed size.
        this.cachedSize = -1;
    }

    /**
     * The cast is sound because clone, cloneMessage and cloneAsMessage all end here, and this
     * class implements Cloneable, so a CloneNotSupportedException is treated as impossible and
     * rethrown as AssertionError.
     */
    private BytesMessage deepCopy() {
        BytesMessage cloned;
        try {
            cloned = ((BytesMessage)super.cloneMessage());
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
        // Only the outer array is copied: the copy gets its own slots, but each inner byte array
        // is still the same object in both messages.
        if (chunks != null && chunks.length > 0) {
            cloned.chunks = chunks.clone();
        }
        return cloned;
    }

    @Override
    protected final int computeSize() {
        int rtn = super.computeSize();
        if (!Arrays.equals(data, EmptyArrays.EMPTY_BYTES)) {
            rtn += CodedWriter.computeBytesSize(1, data);
        }
        if (chunks != null && chunks.length > 0) {
            // Each non-null chunk costs its length-prefixed bytes plus a one-byte tag, because
            // field 2 with wire type 2 gives tag 18, below 128. For chunks {3 bytes, null, 200
            // bytes}: (1+3) + (2+200) + 2 tags = 208.
            int dataSize = 0;
            int fieldCount = 0;
            for (int i = 0; i < chunks.length; i++) {
                byte[] element = chunks[i];
                if (element != null) {
                    fieldCount++;
                    dataSize += CodedWriter.computeBytesSizeNoTag(element);
                }
            }
            rtn += dataSize;
            rtn += 1 * fieldCount;
        }
        if (label != null && !label.equals("")) {
            rtn += CodedWriter.computeStringSize(4, label);
        }
        return rtn;
    }

    @Override
    public final void writeTo(CodedWriter output)
            throws zzbn.zzc, zzft {
        // Written in ascending field number, the same order computeSize counts them, so the two
        // must change together.
        if (!Arrays.equals(data, EmptyArrays.EMPTY_BYTES)) {
            output.writeBytes(1, data);
        }
        if (chunks != null && chunks.length > 0) {
            for (int i = 0; i < chunks.length; i++) {
                byte[] element = chunks[i];
                if (element != null) {
                    output.writeBytes(2, element);
                }
            }
        }
        if (label != null && !label.equals("")) {
            output.writeString(4, label);
        }
        super.writeTo(output);
    }

    @Override
    public final BaseMessage cloneMessage()
            throws CloneNotSupportedException {
        return (BytesMessage) clone();
    }

    @Override
    public final MessageLite cloneAsMessage()
            throws CloneNotSupportedException {
        return (BytesMessage) clone();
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
        if (!(obj instanceof BytesMessage)) {
            return false;
        }
        BytesMessage other = (BytesMessage) obj;
        boolean dataEquals = Arrays.equals(this.data, other.data);
        if (!dataEquals) {
            return false;
        }
        if (this.label == null) {
            if (other.label != null) {
                return false;
            }
        } else if (!this.label.equals(other.label)) {
            return false;
        }
        boolean chunksEquals = Internal.arrayEquals(this.chunks, other.chunks);
        if (!chunksEquals) {
            return false;
        }
        // Unknown fields matter only when non-empty, so a null list and an empty one compare
        // equal.
        if (this.unknownFields != null && !this.unknownFields.isEmpty()) {
            return this.unknownFields.equals(other.unknownFields);
        }
        return other.unknownFields == null || other.unknownFields.isEmpty();
    }

    @Override
    public final int hashCode() {
        // 527 is 17*31, the seed, and each step is 31*h+x. 1237 is Boolean's hash for false, so
        // that slot always adds a fixed term.
        int rtn = getClass().getName().hashCode() + 527;
        rtn = 31 * rtn + Arrays.hashCode(this.data);
        int hashCode;
        if (this.label == null) {
            hashCode = 0;
        } else {
            hashCode = this.label.hashCode();
        }
        rtn = 31 * rtn + hashCode;
        rtn = 31 * rtn + Internal.arrayHashCode(this.chunks);
        rtn = 31 * rtn + 1237;
        if (this.unknownFields == null || this.unknownFields.isEmpty()) {
            hashCode = 0;
        } else {
            hashCode = this.unknownFields.hashCode();
        }
        rtn = 31 * rtn + hashCode;
        return rtn;
    }
}
