// Stand-in for AndroidX core's notification builder: it gathers the fields that the code sets and
// builds the platform notification through UpdateNotifications.newBuilder.
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import appupdate.UpdateNotifications;

import java.util.ArrayList;
import java.util.List;

public final class NotificationBuilder {
    /** Notifications keep at most this many characters of each text. */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public final List<Notification.Action> actions = new ArrayList<>();
    public int color;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public CharSequence subText;
    public String category;
    public boolean showWhen = true;
    public PendingIntent contentIntent;
    public ExpandedTextStyle style;
    public int progressMax;
    public int progress;
    public boolean progressIndeterminate;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitText(CharSequence text) {
        if (text == null || text.length() <= MAX_TEXT_LENGTH) return text;
        return text.subSequence(0, MAX_TEXT_LENGTH);
    }

    public void setFlag(int flag, boolean on) {
        notification.flags = on ? notification.flags | flag : notification.flags & ~flag;
    }

    public void setProgress(int max, int progress, boolean indeterminate) {
        this.progressMax = max;
        this.progress = progress;
        this.progressIndeterminate = indeterminate;
    }

    public void addAction(int icon, PendingIntent intent, CharSequence title) {
        actions.add(new Notification.Action.Builder(icon, title, intent).build());
    }

    public void setStyle(ExpandedTextStyle style) {
        this.style = style;
    }

    /**
     * Only the fields set here and the merged flags reach the platform notification, unlike
     * NotificationCompat.Builder, which also carries sound, priority, extras and other settings.
     */
    public Notification build() {
        Notification.Builder builder = UpdateNotifications.newBuilder(context, channelId)
                .setSmallIcon(notification.icon)
                .setColor(color)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSubText(subText)
                .setCategory(category)
                .setShowWhen(showWhen)
                .setContentIntent(contentIntent);
        if (progressMax != 0 || progressIndeterminate) {
            builder.setProgress(progressMax, progress, progressIndeterminate);
        }
        for (Notification.Action action : actions) builder.addAction(action);
        if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        Notification built = builder.build();
        built.flags |= notification.flags;
        return built;
    }
}
