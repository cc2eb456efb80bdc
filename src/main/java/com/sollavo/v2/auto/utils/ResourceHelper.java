/*
 * Reads a color attribute from the theme declared for the app itself. It builds a context for its
 * own package, applies the manifest theme to it and resolves the attribute there.
 */
package com.sollavo.v2.auto.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ResourceHelper {

    public static int getThemeColor(Context context, int attributeId, int defaultColorValue) {

        String packageName = context.getPackageName();
        int attrColor;
        try {

            Context packageContext = context.createPackageContext(packageName, 0);
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            packageContext.setTheme(applicationInfo.theme);
            Resources.Theme theme = packageContext.getTheme();
            TypedArray typedArray = theme.obtainStyledAttributes(new int[] {attributeId});
            // If the theme leaves the attribute undefined, defaultColorValue is returned; recycle
            // releases the array once the value is read.
            attrColor = typedArray.getColor(0, defaultColorValue);
            typedArray.recycle();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup yields 0, not defaultColorValue.
            attrColor = 0;
        }


        return attrColor;
    }
}
