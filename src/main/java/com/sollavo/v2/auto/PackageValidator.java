package com.sollavo.v2.auto;

import android.content.Context;
import android.os.Process;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Decides which apps may browse the media service: this app, the system, and the media clients
 * listed in R.array.allowed_media_browser_callers (Android Auto, the Assistant, Wear...).
 */
public class PackageValidator {

    private final List<String> allowedPackages;

    public PackageValidator(Context context) {
        allowedPackages = Arrays.asList(context.getResources().getStringArray(R.array.allowed_media_browser_callers));
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        if (allowedPackages.contains(callingPackage)) {
            return true;
        }
        Logger.logW("PackageValidator: caller " + callingPackage + " (uid " + callingUid + ") is not allowed");
        return false;
    }
}
