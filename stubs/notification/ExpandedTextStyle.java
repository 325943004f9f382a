// Stand-in for AndroidX core's big text style: the expanded text of a notification.
package notification;

public final class ExpandedTextStyle {
    public CharSequence bigText;

    public ExpandedTextStyle(int unused) {
    }
}
