package updater;

/** What the check of a downloaded APK found: valid with its version, or why it is refused. */
public final class ApkCheckResult {
    public final boolean valid;
    public final String errorCode;
    public final String errorMessage;
    public final String versionName;
    public final long versionCode;
    public final int mask;

    public ApkCheckResult(boolean valid, String errorCode, String errorMessage, String versionName, long versionCode, int mask) {
        this.valid = valid;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.mask = mask;
    }
}
