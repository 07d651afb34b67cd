/*
 * Two static checks against the device's package manager for app store packages; each returns
 * false when its lookup fails.
 */
package com.solvelin.wpcasa.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class InstallerUtils {
    /**
     * Returns true when com.android.vending is installed with any label other than "Market"; if it
     * is not installed, the caught NameNotFoundException leaves false.
     */
    public static boolean isFromPlayStore(Context context) {
        PackageManager manager = context.getPackageManager();
        boolean fromPlayStore = false;
        try {
            PackageInfo info = manager.getPackageInfo(
                    "com.android.vending", 1);

            String appLabel = (String) info.applicationInfo.loadLabel(manager);
            if (appLabel != null && !appLabel.equals("Market") ) {
              return true;
            }
            fromPlayStore = false;
        }

        catch (PackageManager.NameNotFoundException e) {
        }
        return fromPlayStore;
    }

    public static boolean isFromAmazonStore(Context context) {
        boolean fromAmazonStore = false;
        try {
            final PackageManager manager = context.getPackageManager();
            // Asks which installer installed com.amazon.venezia; a package that isn't installed
            // makes the call throw, and the catch turns that into false.
            final String installerPackageName = manager.getInstallerPackageName("com.amazon.venezia");
            if (installerPackageName != null && installerPackageName.startsWith("com.amazon")) {
                fromAmazonStore = true;
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return fromAmazonStore;
    }

}
