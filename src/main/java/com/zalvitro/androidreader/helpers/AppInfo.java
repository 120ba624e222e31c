package com.zalvitro.androidreader.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads this app's versionCode from the package manager once, at construction. If the package
 * lookup fails, the exception is swallowed and getVersionCode returns 0.
 */
public class AppInfo {

    private String packageName = null;
    private PackageInfo packageInfo = null;
    private Integer versionCode = null;

    public AppInfo(Context context) {
        this.packageName = context.getPackageName();
        try {
            this.packageInfo = context.getPackageManager().getPackageInfo(packageName,0);
        } catch (PackageManager.NameNotFoundException e) {}
        this.versionCode = (this.packageInfo != null) ? this.packageInfo.versionCode : 0;
    }

    public Integer getVersionCode() {
        return this.versionCode;
    }

}
