// Stand-in for Google Play services sign-in (an authorization request): a parcelable that carries no fields here.
package common;

import android.os.Parcel;
import android.os.Parcelable;

public final class AuthRequest implements Parcelable {
    public static final Creator<AuthRequest> CREATOR = new Creator<AuthRequest>() {
        @Override
        public AuthRequest createFromParcel(Parcel source) {
            return new AuthRequest();
        }

        @Override
        public AuthRequest[] newArray(int size) {
            return new AuthRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
