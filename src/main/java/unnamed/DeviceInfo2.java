/*
 * Carries one device's connection settings. It can be rebuilt from a database cursor row or from a
 * Parcel, and written back to a Parcel. Enum fields travel as their names, and enabled travels as
 * an int through AppUtils.
 */
package unnamed;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class DeviceInfo2 implements Parcelable{
    public int id;
    public String label;
    public String address;
    public int port;
    public String username;
    public String password;
    public Generation generation;
    public DeviceFamily deviceFamily;
    public boolean enabled;

    /**
     * Reads must follow the exact order of writeToParcel, otherwise fields come from the wrong
     * slots.
     */
    public DeviceInfo2(Parcel parcel) {
        this.id = parcel.readInt();
        this.label = parcel.readString();
        this.address = parcel.readString();
        this.port = parcel.readInt();
        this.username = parcel.readString();
        this.password = parcel.readString();
        // valueOf throws IllegalArgumentException for a name that is not a constant of the enum.
        this.generation = Generation.valueOf(parcel.readString());
        this.deviceFamily = DeviceFamily.valueOf(parcel.readString());
        this.enabled = AppUtils.intToBoolean(parcel.readInt());
    }

    public static final Creator<DeviceInfo2> CREATOR = new Creator<DeviceInfo2>() {
        @Override
        public DeviceInfo2 createFromParcel(Parcel in) {
            return new DeviceInfo2(in);
        }

        @Override
        public DeviceInfo2[] newArray(int size) {
            return new DeviceInfo2[size];
        }
    };

    /**
     * Expects a cursor already positioned on a row whose columns 0 to 8 follow this field order.
     */
    public DeviceInfo2(Cursor cursor) {
        this.id = cursor.getInt(0);
        this.label = cursor.getString(1);
        this.address = cursor.getString(2);
        this.port = cursor.getInt(3);
        this.username = cursor.getString(4);
        this.password = cursor.getString(5);
        this.generation = Generation.valueOf(cursor.getString(6));
        this.deviceFamily = DeviceFamily.valueOf(cursor.getString(7));
        this.enabled = AppUtils.intToBoolean(cursor.getInt(8));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(label);
        dest.writeString(address);
        dest.writeInt(port);
        dest.writeString(username);
        dest.writeString(password);
        // Neither enum overrides toString, so this writes the constant name that valueOf reads
        // back.
        dest.writeString(generation.toString());
        dest.writeString(deviceFamily.toString());
        dest.writeInt(AppUtils.booleanToInt(enabled));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
