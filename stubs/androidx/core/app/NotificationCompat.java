// Stand-in for AndroidX core's NotificationCompat: only the constant that the code reads.
package androidx.core.app;

public final class NotificationCompat {
    public static final String CATEGORY_STATUS = "status";

    private NotificationCompat() {
    }
}
