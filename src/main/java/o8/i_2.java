package o8;

import android.content.Context;
import android.content.Intent;

import com.eltanix.gamify_ias.updater.UpdateDownloadService;

public final class i_2 {
    private i_2() {
    }

    /** Sends an action to the running download service. */
    public static void G(Context context, String action) {
        context.startService(new Intent(context, UpdateDownloadService.class).setAction(action));
    }
}
