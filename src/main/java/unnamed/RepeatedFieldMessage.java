/*
 * Holds five repeated fields, two of strings and three of numbers, and turns them into
 * protocol-buffer wire bytes with one tag per element. computeSize and writeTo go through the
 * arrays in field order 1 to 5 with the same skip rules, then add the base class's part. deepCopy
 * copies every non-empty array, so a clone's non-empty arrays are its own. equals and hashCode
 * compare all five arrays plus non-empty unknown fields.
 */
package unnamed;

import com.google.android.gms.internal.clearcut.zzbn;
import com.google.android.gms.internal.clearcut.zzft;

public final class RepeatedFieldMessage extends BaseMessage
        implements Cloneable {

    /**
     * String entries may be null; a null entry is neither counted nor written.
     */
    private String[] keys = EmptyArrays.EMPTY_STRINGS;
    private String[] tags = EmptyArrays.EMPTY_STRINGS;
    private int[] intValues = EmptyArrays.EMPTY_INTS;
    private long[] longValues = EmptyArrays.EMPTY_LONGS;
    /**
     * Sized with computeInt64SizeNoTag and written with writeInt64, the same varint encoding as
     * longValues but under field 5.
     */
    private long[] fixedLongValues = EmptyArrays.EMPTY_LONGS;

    public RepeatedFieldMessage() {
        super();
        this.unknownFields = null;
        this.cachedSize = -1;
    }

    /**
     * Each non-empty array is replaced by a copy, so later edits to one message's arrays don't
     * reach the other. Strings inside are shared but immutable, and empty arrays stay shared since
     * they have no slots to change.
     */
    private RepeatedFieldMessage deepCopy() {
        RepeatedFieldMessage cloned;
        try {
            cloned = ((RepeatedFieldMessage)super.cloneMessage());
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
        if (keys != null && keys.length > 0) {
            cloned.keys = keys.clone();
        }
        if (tags != null && tags.length > 0) {
            cloned.tags = tags.clone();
        }
        if (intValues != null && intValues.length > 0) {
            cloned.intValues = intValues.clone();
        }
        if (longValues != null && longValues.length > 0) {
            cloned.longValues = longValues.clone();
        }
        if (fixedLongValues != null && fixedLongValues.length > 0) {
            cloned.fixedLongValues = fixedLongValues.clone();
        }
        return cloned;
    }

    @Override
    protected final int computeSize() {
        int rtn = super.computeSize();
        // Fields 1 to 5 all have one-byte tags (the largest is 5<<3|2 = 42), hence 1 byte per
        // element. Example keys {"a", null, "bc"}: (1+1) + (1+2) data plus 2 tags = 7 bytes.
        if (keys != null && keys.length > 0) {
            int dataSize = 0;
            int fieldCount = 0;
            for (int i = 0; i < keys.length; i++) {
                String element = keys[i];
                if (element != null) {
                    fieldCount++;
                    dataSize += CodedWriter.computeStringSizeNoTag(element);
                }
            }
            rtn += dataSize;
            rtn += 1 * fieldCount;
        }
        if (tags != null && tags.length > 0) {
            int dataSize = 0;
            int fieldCount = 0;
            for (int i = 0; i < tags.length; i++) {
                String element = tags[i];
                if (element != null) {
                    fieldCount++;
                    dataSize += CodedWriter.computeStringSizeNoTag(element);
                }
            }
            rtn += dataSize;
            rtn += 1 * fieldCount;
        }
        // Primitive arrays have no null slots, so every element is counted and the tag count is
        // the array length. Example {5, 200}: 1+2 data bytes plus 2 tags = 5.
        if (intValues != null && intValues.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < intValues.length; i++) {
                int element = intValues[i];
                dataSize += CodedWriter.computeInt32SizeNoTag(element);
            }
            rtn += dataSize;
            rtn += 1 * intValues.length;
        }
        if (longValues != null && longValues.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < longValues.length; i++) {
                long element = longValues[i];
                dataSize += CodedWriter.computeInt64SizeNoTag(element);
            }
            rtn += dataSize;
            rtn += 1 * longValues.length;
        }
        // Sized as varints, not as fixed 8-byte values, to match writeInt64 in writeTo.
        if (fixedLongValues != null && fixedLongValues.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < fixedLongValues.length; i++) {
                long element = fixedLongValues[i];
                dataSize += CodedWriter.computeInt64SizeNoTag(element);
            }
            rtn += dataSize;
            rtn += 1 * fixedLongValues.length;
        }
        return rtn;
    }

    @Override
    public final void writeTo(CodedWriter output)
            throws zzbn.zzc, zzft {
        // Same order and null skipping as computeSize, so the bytes written equal the counted
        // size.
        if (keys != null && keys.length > 0) {
            for (int i = 0; i < keys.length; i++) {
                String element = keys[i];
                if (element != null) {
                    output.writeString(1, element);
                }
            }
        }
        if (tags != null && tags.length > 0) {
            for (int i = 0; i < tags.length; i++) {
                String element = tags[i];
                if (element != null) {
                    output.writeString(2, element);
                }
            }
        }
        // Every element gets its own tag rather than one packed block, matching the per-element
        // tag count in computeSize.
        if (intValues != null && intValues.length > 0) {
            for (int i = 0; i < intValues.length; i++) {
                int element = intValues[i];
                output.writeInt32(3, element);
            }
        }
        if (longValues != null && longValues.length > 0) {
            for (int i = 0; i < longValues.length; i++) {
                long element = longValues[i];
                output.writeInt64(4, element);
            }
        }
        if (fixedLongValues != null && fixedLongValues.length > 0) {
            for (int i = 0; i < fixedLongValues.length; i++) {
                long element = fixedLongValues[i];
                output.writeInt64(5, element);
            }
        }
        // The base class's part is written last, after all five fields.
        super.writeTo(output);
    }

    @Override
    public final BaseMessage cloneMessage()
            throws CloneNotSupportedException {
        return (RepeatedFieldMessage) clone();
    }

    @Override
    public final MessageLite cloneAsMessage()
            throws CloneNotSupportedException {
        return (RepeatedFieldMessage) clone();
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
        if (!(obj instanceof RepeatedFieldMessage)) {
            return false;
        }
        RepeatedFieldMessage other = (RepeatedFieldMessage) obj;
        // Fields are compared in declaration order, and the first that differs ends the check with
        // false.
        boolean keysEquals = Internal.arrayEquals(this.keys, other.keys);
        if (!keysEquals) {
            return false;
        }
        boolean tagsEquals = Internal.arrayEquals(this.tags, other.tags);
        if (!tagsEquals) {
            return false;
        }
        boolean intValuesEquals = Internal.arrayEquals(this.intValues, other.intValues);
        if (!intValuesEquals) {
            return false;
        }
        boolean longValuesEquals = Internal.arrayEquals(this.longValues, other.longValues);
        if (!longValuesEquals) {
            return false;
        }
        boolean fixedLongValuesEquals = Internal.arrayEquals(this.fixedLongValues, other.fixedLongValues);
        if (!fixedLongValuesEquals) {
            return false;
        }
        // Unknown fields count only when non-empty, so null and an empty list compare equal from
        // either side.
        if (this.unknownFields != null && !this.unknownFields.isEmpty()) {
            return this.unknownFields.equals(other.unknownFields);
        }
        return other.unknownFields == null || other.unknownFields.isEmpty();
    }

    @Override
    public final int hashCode() {
        // Seeds with 527 (17*31), then applies 31*h+x for each array and the unknown fields. Null
        // and empty unknown fields both give 0, in line with equals.
        int rtn = getClass().getName().hashCode() + 527;
        rtn = 31 * rtn + Internal.arrayHashCode(this.keys);
        rtn = 31 * rtn + Internal.arrayHashCode(this.tags);
        rtn = 31 * rtn + Internal.arrayHashCode(this.intValues);
        rtn = 31 * rtn + Internal.arrayHashCode(this.longValues);
        rtn = 31 * rtn + Internal.arrayHashCode(this.fixedLongValues);
        int hashCode;
        if (this.unknownFields == null || this.unknownFields.isEmpty()) {
            hashCode = 0;
        } else {
            hashCode = this.unknownFields.hashCode();
        }
        rtn = 31 * rtn + hashCode;
        return rtn;
    }
}
