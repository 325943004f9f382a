// Stand-in for Google Play services sign-in (a sign-in report): a parcelable that carries no fields here.
package signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class SignInReport implements Parcelable {
    public static final Creator<SignInReport> CREATOR = new Creator<SignInReport>() {
        @Override
        public SignInReport createFromParcel(Parcel source) {
            return new SignInReport();
        }

        @Override
        public SignInReport[] newArray(int size) {
            return new SignInReport[size];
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
