/*
 * Finds a native library inside the app's installed APKs and returns the opened zip with the
 * matching entry. The APKs are searched in order: the base APK first, then any split APKs. In each
 * APK, every ABI in supportedABIs is tried in turn as lib/<ABI>/<libraryName>, so the array order
 * sets the preference. An APK with no match is closed before the next one is opened.
 */
package device.pairing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Locates a native library inside the application's APKs.
 */
public class ApkLibraryLocator implements PairedDeviceStore.LocatorCallback {

    /**
     * Holds the opened APK together with the entry found in it; the caller owns zipFile and must
     * close it after reading zipEntry.
     */
    public static class LibraryEntry {
        public ZipFile zipFile;
        public ZipEntry zipEntry;

        public LibraryEntry(ZipFile zipFile, ZipEntry zipEntry) {
            this.zipFile = zipFile;
            this.zipEntry = zipEntry;
        }
    }

    /**
     * Returns null when no APK holds the library under any listed ABI, which includes the case of
     * an empty supportedABIs.
     */
    public final LibraryEntry findLibraryEntry(
            Context context, String[] supportedABIs, String libraryName, com.getkeepsafe.relinker.ReLinkerInstance deviceDiscovery) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        // Build list of APKs in which to look for library files.
        String[] sourceApks;
        // Split APKs are only considered on API 21 and later; when there are no splits, only the
        // base APK is searched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                applicationInfo.splitSourceDirs != null &&
                applicationInfo.splitSourceDirs.length != 0) {

            int baseApkLength = 1;
            int splitApkCount = applicationInfo.splitSourceDirs.length;
            int totalAPKCount = baseApkLength + splitApkCount;

            sourceApks = new String[totalAPKCount];
            // Because the base APK sits at index 0, a library present in both the base and a split
            // is taken from the base.
            sourceApks[0] = applicationInfo.sourceDir;
            System.arraycopy(applicationInfo.splitSourceDirs, 0,
                    sourceApks, baseApkLength,
                    splitApkCount);

        } else {
            sourceApks = new String[] {applicationInfo.sourceDir};
        }

        // Find library entry in APKs
        int apkCount = sourceApks.length;
        ZipFile zipFile = null;
        for (int apkIndex = 0; apkIndex < apkCount; ++apkIndex) {
            String sourceApk = sourceApks[apkIndex];
            // Open APK as a zip file, retrying on failure.
            int retryCount = 5;
            int retryAttempt = 0;
            while (retryAttempt < retryCount) {
                try {
                    // A failed open is retried up to five times; if all five fail, zipFile stays
                    // null and this APK is skipped.
                    zipFile = new ZipFile(new File(sourceApk), ZipFile.OPEN_READ);
                    break;
                } catch (IOException ignore) {
                }
                retryAttempt++;
            }

            // Search for best ABI for this APK.
            if (zipFile != null) {
                retryAttempt = 0;
                while (retryAttempt < retryCount) {
                    for (String ABI : supportedABIs) {
                        String libraryPath = new StringBuilder("lib")
                                .append(File.separatorChar).append(ABI)
                                .append(File.separatorChar).append(libraryName).toString();

                        Object[] values = {libraryPath, sourceApk};
                        // deviceDiscovery is only checked here, so a null value throws only once
                        // an APK has opened and at least one ABI is being tried.
                        if (deviceDiscovery == null) {
                            throw new NullPointerException();
                        }
                        String.format(Locale.US,
                                "Looking for %s in APK %s...", values);

                        ZipEntry zipEntry = zipFile.getEntry(libraryPath);
                        if (zipEntry != null) {
                            // The zip is left open here, because the returned entry can only be
                            // read through it.
                            return new LibraryEntry(zipFile, zipEntry);
                        }
                    }
                    retryAttempt++;
                }
                try {
                    zipFile.close();
                } catch (IOException ignore) {
                }
                // Resetting zipFile means the next APK is judged only by its own open attempts.
                zipFile = null;
            }
        }

        // Not found.
        return null;
    }
}
