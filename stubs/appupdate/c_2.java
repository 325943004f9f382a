// Stand-in for Google Play services' package-manager wrapper: field a is the context it wraps.
package appupdate;

import android.content.Context;

public final class c_2 {
    public final Context a;

    private c_2(Context context) {
        this.a = context;
    }

    public static c_2 a(Context context) {
        return new c_2(context);
    }
}
