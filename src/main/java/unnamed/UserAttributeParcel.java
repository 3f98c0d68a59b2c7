package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for app metadata user properties.
 */
public final class UserAttributeParcel extends ParcelableBase {
  /**
   * Parcelable requires this static CREATOR field to rebuild instances from a Parcel.
   */
  public static final Parcelable.Creator<UserAttributeParcel> CREATOR =
      new UserAttributeCreator();

  UserAttributeParcel(UserAttributeBuilder builder) {
    this(builder.name, builder.timestamp, builder.value, builder.origin);
  }

  /**
   * Value must be null, Long, String or Double; Integer or Float throw, and at most one value
   * field is set.
   */
  UserAttributeParcel(String name, long timestamp, Object value, String origin) {
    Checks.checkNotNull(name);

    // Version 2 makes the parcel constructor take doubleValue as is rather than from a float.
    this.version = CURRENT_VERSION;
    this.name = name;
    this.timestamp = timestamp;
    this.origin = origin;
    // Null in every constructor, so field 5 is always written as null.
    this.floatValue = null;

    if (value == null) {
      this.longValue = null;
      this.doubleValue = null;
      this.stringValue = null;
    } else if (value instanceof Long) {
      this.longValue = (Long) value;
      this.doubleValue = null;
      this.stringValue = null;
    } else if (value instanceof String) {
      this.longValue = null;
      this.doubleValue = null;
      this.stringValue = (String) value;
    } else if (value instanceof Double) {
      this.longValue = null;
      this.doubleValue = (Double) value;
      this.stringValue = null;
    } else {
      throw new IllegalArgumentException("User attribute given of un-supported type");
    }
  }

  UserAttributeParcel(String key, long timestamp, String stringValue) {
    Checks.checkNotNull(key);

    this.version = CURRENT_VERSION;
    this.name = key;
    this.timestamp = timestamp;
    this.longValue = null;
    this.floatValue = null;
    this.doubleValue = null;
    this.stringValue = stringValue;
    this.origin = null;
  }

  UserAttributeParcel(int version, String name, long timestamp, Long longValue, Float floatValue,
      String stringValue, String origin, Double doubleValue) {
    this.version = version;
    this.name = name;
    this.timestamp = timestamp;
    this.longValue = longValue;
    this.floatValue = null;
    // Version 1 carried the numeric value as a float.
    if (version == 1) {
      this.doubleValue = floatValue != null ? Double.valueOf(floatValue.doubleValue()) : null;
    } else {
      this.doubleValue = doubleValue;
    }
    this.stringValue = stringValue;
    this.origin = origin;
  }

  /**
   * The unique version code.
   */
  private final int version;

  /**
   * The name of the user attribute.
   */
  public final String name;

  /**
   * The timestamp, in millis, of when this value was set.
   */
  public final long timestamp;

  /**
   * The origin (or source) where this user attribute was set.
   */
  public final String origin;

  /**
   * Long value of the user attribute. One of the below values should be non-null.
   */
  public final Long longValue;

  /**
   * Double value of the user attribute. One of the below values should be non-null.
   */
  public final Double doubleValue;

  /**
   * String value of the user attribute. One of the below values should be non-null.
   */
  public final String stringValue;

  /**
   * Always null.
   */
  private final Float floatValue;

  /**
   * Returns the non-null value.
   */
  public final Object getValue() {
    // Checked in order long, double, string; returns null when all three are null.
    if (longValue != null) {
      return longValue;
    } if (doubleValue != null) {
      return doubleValue;
    } if (stringValue != null) {
      return stringValue;
    }
    return null;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    int pos = ParcelWriter.beginObject(out);
    ParcelWriter.writeInt(out, 1, this.version);
    ParcelWriter.writeString(out, 2, this.name, false);
    ParcelWriter.writeLong(out, 3, this.timestamp);
    ParcelWriter.writeLongObject(out, 4, this.longValue, false);
    ParcelWriter.writeFloatObject(out, 5, this.floatValue, false);
    ParcelWriter.writeString(out, 6, this.stringValue, false);
    ParcelWriter.writeString(out, 7, this.origin, false);
    // The numeric value is always written here as a double; the float at field 5 stays null.
    ParcelWriter.writeDoubleObject(out, 8, this.doubleValue, false);
    ParcelWriter.finishObject(out, pos);
  }

  /**
   * The version of this class.
   */
  private static final int CURRENT_VERSION = 2;

}
