package com.zalvitro.androidreader.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Classifies the device by screen diagonal in density-independent pixels. For example, 1080×1920
 * px at density 3 gives 360×640 dp and a diagonal of about 734, which is under 900 and so counts
 * as "phone".
 */
public class DeviceInfo {

    private Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getDeviceType() {
        return getScreenDiagonal() < 900.0 ? "phone" : "not_phone";
    }

    public double getScreenDiagonal() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float widthPixels = metrics.widthPixels;
        float widthDpi = metrics.density;
        double widthDp = widthPixels / widthDpi;
        float heightPixels = metrics.heightPixels;
        float heightDpi = metrics.density;
        double heightDp = heightPixels / heightDpi;
        return Math.sqrt(Math.pow(widthDp, 2.0) + Math.pow(heightDp, 2.0));
    }

}
