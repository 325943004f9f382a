// Stand-in for Google Play services' parcel helpers: a typed value behind a presence flag, and
// the check that a transaction's data was read to its end.
package ipc;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelReader {
    private ParcelReader() {
    }

    public static Object readTyped(Parcel data, Parcelable.Creator<?> creator) {
        return data.readInt() == 0 ? null : creator.createFromParcel(data);
    }

    public static void checkNoDataLeft(Parcel data) {
        int left = data.dataAvail();
        if (left > 0) throw new BadParcelableException("Parcel data not fully consumed, unread size: " + left);
    }
}
