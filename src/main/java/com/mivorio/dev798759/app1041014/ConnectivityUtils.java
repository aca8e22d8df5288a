/*
 * Each check queries the system afresh and caches nothing, so a result holds only for that moment.
 * The network checks need the Application found by reflection; if that fails, or the connectivity
 * service is missing, they report no connection instead of throwing.
 */
package com.mivorio.dev798759.app1041014;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the device's state for the audio cache. The callers hold no Context, so the
 * network checks ask the system through the running application.
 */
public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /**
     * @return the running application, or null if none could be had
     */
    private static Application getApplication() {
        try {
            // Calls the framework's static ActivityThread.currentApplication by reflection, with a
            // null target because it is static. Any exception, including a missing class or
            // method, gives null.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return true if the device has a connected network
     */
    public static boolean isConnected() {
        Application app = getApplication();
        if (app == null) return false;
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and a network that is still
        // connecting does not count.
        return info != null && info.isConnected();
    }

    /**
     * @return true if the external storage that holds the cached files can be written
     */
    public static boolean isStorageAvailable() {
        // Only the exact MEDIA_MOUNTED state counts, so storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true if queued tracks may be downloaded now
     */
    public static boolean isDownloadAllowed() {
        // Depends on connectivity alone; storage is checked separately through isStorageAvailable.
        return isConnected();
    }
}
