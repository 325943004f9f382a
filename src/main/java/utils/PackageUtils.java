package utils;

import android.content.Context;
import android.os.Build;

public final class PackageUtils {
    private PackageUtils() {
    }

    /** Whether this app may install packages; below API 26 that is a system setting, not a grant. */
    public static boolean canInstall(Context context) {
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }
}
