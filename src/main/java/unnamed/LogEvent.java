/*
 * Holds one logged event (times, strings, byte blobs, nested messages and repeated ids) and turns
 * it into protocol-buffer wire bytes. computeSize and writeTo visit fields in ascending field
 * number with identical skip tests, so the counted size matches the bytes written. A field left at
 * its default (0, false, empty, null, or 180000 for uploadIntervalMillis) is omitted. deepCopy
 * gives the clone new copies of the nested pair, client and details messages and of the sample-id
 * array, while both experiment objects stay shared. equals and hashCode go field by field, with
 * null and empty unknown fields treated alike.
 */
package unnamed;

import com.google.android.gms.internal.clearcut.zzbn;
import com.google.android.gms.internal.clearcut.zzft;

import java.util.Arrays;

public final class LogEvent extends BaseMessage
        implements Cloneable {
    /**
     * Public fields are set directly by callers; 0 means the field is not written.
     */
    public long eventTimeMillis = 0L;
    public long elapsedRealtimeMillis = 0L;
    private long sequenceNumber = 0L;
    private String logSource = "";
    public int eventCode = 0;
    private String tag = "";
    private int eventType = 0;
    private boolean testMode = false;
    /**
     * Defaults to the shared zero-length array from KeyValuePair.emptyArray. Null slots are
     * allowed and skipped on output.
     */
    private KeyValuePair[] eventRecords = KeyValuePair.emptyArray();
    private byte[] sourceBytes = EmptyArrays.EMPTY_BYTES;
    private LogProtos.ExperimentInfo experimentInfo = null;
    /**
     * Stays empty until set; an empty array, whatever its identity, is not written.
     */
    public byte[] payload = EmptyArrays.EMPTY_BYTES;
    private String deviceName = "";
    private String packageName = "";
    private RepeatedFieldMessage clientInfo = null;
    private String logSourceName = "";
    /**
     * 180000 ms, three minutes, is the default. Only a different value is written, as field 15.
     */
    public long uploadIntervalMillis = 180000L;
    private BytesMessage detailsInfo = null;
    public byte[] extraBytes = EmptyArrays.EMPTY_BYTES;
    private String loggingId = "";
    private int qosTier = 0;
    private int[] eventSampleIds = EmptyArrays.EMPTY_INTS;
    private long lastUpdateTime = 0L;
    private LogProtos.ExperimentDetails experimentDetails = null;
    public boolean forceUpload = false;

    public LogEvent() {
        super();
        this.unknownFields = null;
        this.cachedSize = -1;
    }

    /**
     * Cloning a present nested message always succeeds in the shown types, so a
     * CloneNotSupportedException is turned into AssertionError.
     */
    private LogEvent deepCopy()
            throws CloneNotSupportedException {
        LogEvent cloned;
        try {
            cloned = ((LogEvent) super.cloneMessage());
            if (eventRecords != null && eventRecords.length > 0) {
                // The new array has the same length, and each non-null pair is cloned into the
                // same index. Null slots stay null, so positions line up with the original.
                cloned.eventRecords = new KeyValuePair[eventRecords.length];
                for (int i = 0; i < eventRecords.length; i++) {
                    if (eventRecords[i] != null) {
                        cloned.eventRecords[i] = ((KeyValuePair) eventRecords[i].clone());
                    }
                }
            }
            if (experimentInfo != null) {
                // Assigned by reference: the clone and this event point at the same experiment
                // object.
                cloned.experimentInfo = experimentInfo;
            }
            if (clientInfo != null) {
                cloned.clientInfo = ((RepeatedFieldMessage) clientInfo.clone());
            }
            if (detailsInfo != null) {
                cloned.detailsInfo = ((BytesMessage) detailsInfo.clone());
            }
            if (eventSampleIds != null && eventSampleIds.length > 0) {
                // Copied so that changing one event's sample ids does not show in the other.
                cloned.eventSampleIds = eventSampleIds.clone();
            }
            if (experimentDetails != null) {
                cloned.experimentDetails = experimentDetails;
            }
            return cloned;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    protected final int computeSize() {
        int rtn = super.computeSize();
        // Each block mirrors the matching block in writeTo. Adding or changing a field means
        // editing both the same way, or the reported size will not match what is written.
        if (eventTimeMillis != 0L) {
            rtn += CodedWriter.computeInt64Size(1, eventTimeMillis);
        }
        if (logSource != null && !logSource.equals("")) {
            rtn += CodedWriter.computeStringSize(2, logSource);
        }
        if (eventRecords != null && eventRecords.length > 0) {
            for (int i = 0; i < eventRecords.length; i++) {
                KeyValuePair element = eventRecords[i];
                if (element != null) {
                    // Counts the tag, the length prefix and the nested pair's own size for each
                    // non-null entry.
                    rtn += CodedWriter.computeMessageSize(3, element);
                }
            }
        }
        if (!Arrays.equals(sourceBytes, EmptyArrays.EMPTY_BYTES)) {
            rtn += CodedWriter.computeBytesSize(4, sourceBytes);
        }
        if (!Arrays.equals(payload, EmptyArrays.EMPTY_BYTES)) {
            rtn += CodedWriter.computeBytesSize(6, payload);
        }
        if (clientInfo != null) {
            rtn += CodedWriter.computeMessageSize(7, clientInfo);
        }
        if (deviceName != null && !deviceName.equals("")) {
            rtn += CodedWriter.computeStringSize(8, deviceName);
        }
        if (experimentInfo != null) {
            LogProtos.ExperimentInfo value = experimentInfo;
            rtn += zzbn.c(9, value);
        }
        if (eventCode != 0) {
            // Field 11's tag is 88, one byte. The value is then sized on its own as a varint.
            rtn += CodedWriter.computeTagSize(11) + CodedWriter.computeInt32SizeNoTag(eventCode);
        }
        if (packageName != null && !packageName.equals("")) {
            rtn += CodedWriter.computeStringSize(13, packageName);
        }
        if (logSourceName != null && !logSourceName.equals("")) {
            rtn += CodedWriter.computeStringSize(14, logSourceName);
        }
        // Example: 60000 ms zigzags to 120000, a 3-byte varint, plus one tag byte (15<<3 = 120), 4
        // bytes in all.
        if (uploadIntervalMillis != 180000L) {
            // field 15 is stored zigzag-encoded
            rtn += CodedWriter.computeTagSize(15) + CodedWriter.computeInt64SizeNoTag(CodedWriter.encodeZigZag64(uploadIntervalMillis));
        }
        // Field 16 is the first field whose tag needs two bytes, since 16<<3 = 128.
        // computeMessageSize accounts for that.
        if (detailsInfo != null) {
            rtn += CodedWriter.computeMessageSize(16, detailsInfo);
        }
        if (elapsedRealtimeMillis != 0L) {
            rtn += CodedWriter.computeInt64Size(17, elapsedRealtimeMillis);
        }
        if (!Arrays.equals(extraBytes, EmptyArrays.EMPTY_BYTES)) {
            rtn += CodedWriter.computeBytesSize(18, extraBytes);
        }
        if (eventSampleIds != null && eventSampleIds.length > 0) {
            int dataSize = 0;
            for (int i = 0; i < eventSampleIds.length; i++) {
                int element = eventSampleIds[i];
                dataSize += CodedWriter.computeInt32SizeNoTag(element);
            }
            rtn += dataSize;
            // Field 20's tag is 160, over 127, so every element pays two tag bytes. Example ids
            // {1, 300}: 1+2 data bytes plus 4 tag bytes, 7 in all.
            rtn += 2 * eventSampleIds.length;
        }
        if (experimentDetails != null) {
            LogProtos.ExperimentDetails value = experimentDetails;
            rtn += zzbn.c(23, value);
        }
        if (loggingId != null && !loggingId.equals("")) {
            rtn += CodedWriter.computeStringSize(24, loggingId);
        }
        if (forceUpload) {
            // A true bool costs a two-byte tag (25<<3 = 200) plus one value byte, 3 in all. false
            // adds nothing.
            rtn += CodedWriter.computeTagSize(25) + 1;
        }
        // Field 26 is handled by an early return rather than another if, but the total matches
        // writeTo's final check either way.
        if (tag == null || tag.equals("")) {
            return rtn;
        }
        return rtn + CodedWriter.computeStringSize(26, tag);
    }

    @Override
    public final void writeTo(CodedWriter output)
            throws zzbn.zzc, zzft {
        if (eventTimeMillis != 0L) {
            output.writeInt64(1, eventTimeMillis);
        }
        if (logSource != null && !logSource.equals("")) {
            output.writeString(2, logSource);
        }
        if (eventRecords != null && eventRecords.length > 0) {
            for (int i = 0; i < eventRecords.length; i++) {
                KeyValuePair element = eventRecords[i];
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        if (!Arrays.equals(sourceBytes, EmptyArrays.EMPTY_BYTES)) {
            output.writeBytes(4, sourceBytes);
        }
        if (!Arrays.equals(payload, EmptyArrays.EMPTY_BYTES)) {
            output.writeBytes(6, payload);
        }
        if (clientInfo != null) {
            output.writeMessage(7, clientInfo);
        }
        if (deviceName != null && !deviceName.equals("")) {
            output.writeString(8, deviceName);
        }
        if (experimentInfo != null) {
            output.writeLiteMessage(9, experimentInfo);
        }
        if (eventCode != 0) {
            output.writeInt32(11, eventCode);
        }
        if (packageName != null && !packageName.equals("")) {
            output.writeString(13, packageName);
        }
        if (logSourceName != null && !logSourceName.equals("")) {
            output.writeString(14, logSourceName);
        }
        if (uploadIntervalMillis != 180000L) {
            // Tag with wire type 0, then the zigzag value as a raw varint, matching the sizing
            // above byte for byte.
            output.writeTag(15, 0);
            output.writeRawVarint64(CodedWriter.encodeZigZag64(uploadIntervalMillis));
        }
        if (detailsInfo != null) {
            output.writeMessage(16, detailsInfo);
        }
        if (elapsedRealtimeMillis != 0L) {
            output.writeInt64(17, elapsedRealtimeMillis);
        }
        if (!Arrays.equals(extraBytes, EmptyArrays.EMPTY_BYTES)) {
            output.writeBytes(18, extraBytes);
        }
        if (eventSampleIds != null && eventSampleIds.length > 0) {
            for (int i = 0; i < eventSampleIds.length; i++) {
                int element = eventSampleIds[i];
                // Each id gets its own tag rather than one packed block, which is why computeSize
                // charges a tag per element.
                output.writeInt32(20, element);
            }
        }
        if (experimentDetails != null) {
            output.writeLiteMessage(23, experimentDetails);
        }
        if (loggingId != null && !loggingId.equals("")) {
            output.writeString(24, loggingId);
        }
        if (forceUpload) {
            // Only reached when true, so a bool of value true is always written here.
            output.writeBool(25, forceUpload);
        }
        if (tag != null && !tag.equals("")) {
            output.writeString(26, tag);
        }
        // The base class's part comes after all of this event's own fields, as in computeSize.
        super.writeTo(output);
    }

    @Override
    public final BaseMessage cloneMessage()
            throws CloneNotSupportedException {
        return (LogEvent) clone();
    }

    @Override
    public final MessageLite cloneAsMessage()
            throws CloneNotSupportedException {
        return (LogEvent) clone();
    }

    @Override
    public final Object clone()
            throws CloneNotSupportedException {
        return deepCopy();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LogEvent)) {
            return false;
        }
        LogEvent other = (LogEvent) obj;
        // The first field that differs ends the comparison with false. The order only affects
        // speed, not the result.
        if (eventTimeMillis != other.eventTimeMillis) {
            return false;
        }
        if (elapsedRealtimeMillis != other.elapsedRealtimeMillis) {
            return false;
        }
        if (logSource == null) {
            if (other.logSource != null) {
                return false;
            }
        } else if (!logSource.equals(other.logSource)) {
            return false;
        }
        if (eventCode != other.eventCode) {
            return false;
        }
        if (tag == null) {
            if (other.tag != null) {
                return false;
            }
        } else if (!tag.equals(other.tag)) {
            return false;
        }
        if (!Internal.arrayEquals(eventRecords, other.eventRecords)) {
            return false;
        }
        if (!Arrays.equals(sourceBytes, other.sourceBytes)) {
            return false;
        }
        if (experimentInfo == null) {
            if (other.experimentInfo != null) {
                return false;
            }
        } else if (!experimentInfo.equals(other.experimentInfo)) {
            return false;
        }
        if (!Arrays.equals(payload, other.payload)) {
            return false;
        }
        if (deviceName == null) {
            if (other.deviceName != null) {
                return false;
            }
        } else if (!deviceName.equals(other.deviceName)) {
            return false;
        }
        if (packageName == null) {
            if (other.packageName != null) {
                return false;
            }
        } else if (!packageName.equals(other.packageName)) {
            return false;
        }
        if (clientInfo == null) {
            if (other.clientInfo != null) {
                return false;
            }
        } else if (!clientInfo.equals(other.clientInfo)) {
            return false;
        }
        if (logSourceName == null) {
            if (other.logSourceName != null) {
                return false;
            }
        } else if (!logSourceName.equals(other.logSourceName)) {
            return false;
        }
        if (uploadIntervalMillis != other.uploadIntervalMillis) {
            return false;
        }
        if (detailsInfo == null) {
            if (other.detailsInfo != null) {
                return false;
            }
        } else if (!detailsInfo.equals(other.detailsInfo)) {
            return false;
        }
        if (!Arrays.equals(extraBytes, other.extraBytes)) {
            return false;
        }
        if (loggingId == null) {
            if (other.loggingId != null) {
                return false;
            }
        } else if (!loggingId.equals(other.loggingId)) {
            return false;
        }
        boolean eventSampleIdsEquals = Internal.arrayEquals(eventSampleIds, other.eventSampleIds);
        if (!eventSampleIdsEquals) {
            return false;
        }
        if (experimentDetails == null) {
            if (other.experimentDetails != null) {
                return false;
            }
        } else if (!experimentDetails.equals(other.experimentDetails)) {
            return false;
        }
        if (forceUpload != other.forceUpload) {
            return false;
        }
        // Unknown fields count only when non-empty, so null and an empty list compare equal from
        // either side.
        if (unknownFields != null && !unknownFields.isEmpty()) {
            return unknownFields.equals(other.unknownFields);
        }
        return other.unknownFields == null || other.unknownFields.isEmpty();
    }

    @Override
    public final int hashCode() {
        // Seeds with 527 (17*31), then applies 31*h+x per field, with longs folded as high XOR low
        // 32 bits. Where a line multiplies by 31 twice, a zero term sits between. 1237 is
        // Boolean's hash for false, so that slot adds a fixed value. Every varying term comes from
        // a field that equals checks, so equal events hash equally.
        int hashCode = getClass().getName().hashCode();
        int rtn = (((hashCode + 527) * 31)
                + (int)(eventTimeMillis ^ (eventTimeMillis >>> 32))) * 31;
        rtn = (rtn + (int)(elapsedRealtimeMillis ^ (elapsedRealtimeMillis >>> 32))) * 31 * 31
                + (logSource == null ? 0 : logSource.hashCode());
        rtn = (rtn * 31 + eventCode) * 31 + (tag == null ? 0 : tag.hashCode());
        rtn = ((rtn * 31 * 31 + 1237) * 31 + Internal.arrayHashCode(eventRecords)) * 31 + Arrays.hashCode(sourceBytes);
        rtn = (rtn * 31 + (experimentInfo == null ? 0 : experimentInfo.hashCode())) * 31 + Arrays.hashCode(payload);
        rtn = rtn * 31 + (deviceName == null ? 0 : deviceName.hashCode());
        rtn = rtn * 31 + (packageName == null ? 0 : packageName.hashCode());
        rtn = rtn * 31 + (clientInfo == null ? 0 : clientInfo.hashCode());
        rtn = rtn * 31 + (logSourceName == null ? 0 : logSourceName.hashCode());
        rtn = rtn * 31 + (int)(uploadIntervalMillis ^ (uploadIntervalMillis >>> 32));
        rtn = rtn * 31 + (detailsInfo == null ? 0 : detailsInfo.hashCode());
        rtn = rtn * 31 + Arrays.hashCode(extraBytes);
        rtn = rtn * 31 + (loggingId == null ? 0 : loggingId.hashCode());
        rtn = rtn * 31 * 31 + Internal.arrayHashCode(eventSampleIds);
        rtn = rtn * 31 * 31 + (experimentDetails == null ? 0 : experimentDetails.hashCode());
        rtn = rtn * 31 + (forceUpload ? 1231 : 1237);
        rtn = rtn * 31 + (unknownFields != null && !unknownFields.isEmpty() ? unknownFields.hashCode() : 0);
        return rtn;
    }
}
