/*
 * Reads the version code and signing-certificate digests from a PackageInfo, choosing between the
 * older fields and the API 28 ones by the running SDK level.
 */
package packages;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;

import app.update.tasks.StatusUpdateLambda;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PackageInfoUtils {
    private PackageInfoUtils() {
    }

    public static long versionCode(PackageInfo info) {
        // From API 28 the long version code is used, which includes the major version; earlier
        // releases only have the int field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /** SHA-256 (hex) of each signing certificate; empty when none are known. */
    public static Set<String> signatures(PackageInfo info) throws NoSuchAlgorithmException {
        Signature[] signatures = info.signatures;
        // On API 28+ signingInfo takes precedence: with several signers it uses the current set,
        // and otherwise the whole rotation history, so a rotated key still yields its older
        // certificates.
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            signatures = info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        }
        // LinkedHashSet keeps the signer order and drops duplicate digests.
        Set<String> digests = new LinkedHashSet<>();
        if (signatures == null) return digests;
        StatusUpdateLambda hex = new StatusUpdateLambda(3);
        for (Signature signature : signatures) {
            StringBuilder digest = new StringBuilder();
            // A new MessageDigest is taken for each certificate, so no digest state carries over
            // between them.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                // Each digest byte is appended as the text that hex.invoke returns for it.
                digest.append(hex.invoke(b));
            }
            digests.add(digest.toString());
        }
        return digests;
    }
}
