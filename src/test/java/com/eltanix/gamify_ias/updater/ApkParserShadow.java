package com.eltanix.gamify_ias.updater;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stands in for the device's APK parser. On the JVM Robolectric reads no signatures (it returns
 * null when asked for them), so the archive is read without them, an empty signature set; and it
 * keeps what it read from a path, so each call reads a fresh copy of the file.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ApkParserShadow extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo given = getShadowPackageArchiveInfo(path, flags);
        if (given != null) return given;
        File copy = null;
        try {
            copy = File.createTempFile("archive", ".apk");
            Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return super.getPackageArchiveInfo(copy.getPath(), flags & ~(PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES));
        } catch (Exception e) {
            return null;
        } finally {
            if (copy != null) copy.delete();
        }
    }
}
