package view.sensitivity;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import embedding.HostActivity;

import android.util.Log;

import platform.SensitivityChannel;

/**
 * Reads and sets the content sensitivity of the Flutter view on devices running API 35 or later.
 */
public final class SensitivityController {
    private static final String TAG = "SensitivityController";

    public final SensitivityChannel viewHolder;
    public Activity activity;
    public final int viewId;

    public SensitivityController(int viewId, HostActivity activity, SensitivityChannel viewHolder) {
        this.activity = activity;
        this.viewId = viewId;
        this.viewHolder = viewHolder;
        // Registers itself on the channel as a side effect of construction.
        viewHolder.controller = this;
    }

    /**
     * @return The content sensitivity of the flutterView, or CONTENT_SENSITIVITY_NOT_SENSITIVE
     * below API 35. Throws if the view is not found.
     */
    public int getContentSensitivity (){
        // View content sensitivity exists only from API 35. Older devices always report not
        // sensitive.
        if (Build.VERSION.SDK_INT >= 35) {
            final View flutterView = activity.findViewById(viewId);
            if (flutterView == null) {
                // A missing view is a caller error and is not silently ignored.
                throw new IllegalArgumentException("FlutterView with ID " + viewId + "not found");
            }
            return flutterView.getContentSensitivity();
        } else {
            return View.CONTENT_SENSITIVITY_NOT_SENSITIVE;
        }
    }

    /**
     * Sets the content sensitivity of the flutterView if not already set.
     *
     * @param contentSensitivity The content sensitivity to set for the flutterView.
     */
    public void setContentSensitivity (int contentSensitivity) {
        if (Build.VERSION.SDK_INT >= 35) {
            final View flutterView = activity.findViewById(viewId);
            if (flutterView == null) {
                throw new IllegalArgumentException("FlutterView with ID " + viewId + "not found");
            }
            // Nothing to do if the requested sensitivity is already applied.
            if (flutterView.getContentSensitivity() == contentSensitivity) {
                return;
            }
            flutterView.setContentSensitivity(contentSensitivity);
            // Redraws the view so the new setting takes effect.
            flutterView.invalidate();
        } else {
            // Below API 35 the requested value is never applied, and this branch does not throw.
            Log.w(TAG,
                "isSupported() should be called before attempting to set content sensitivity as "
                    + "it is not supported on this device.");
        }
    }
}
