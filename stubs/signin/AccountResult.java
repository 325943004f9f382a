// Stand-in for Google Play services sign-in (an account lookup result): a parcelable that carries no fields here.
package signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountResult implements Parcelable {
    public static final Creator<AccountResult> CREATOR = new Creator<AccountResult>() {
        @Override
        public AccountResult createFromParcel(Parcel source) {
            return new AccountResult();
        }

        @Override
        public AccountResult[] newArray(int size) {
            return new AccountResult[size];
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
