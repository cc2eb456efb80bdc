package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Strings in the app's locale. A text of the form "::key" names a string resource.
 */
public class LocaleUtils {

    private static final String KEY_PREFIX = "::";

    private static LocaleUtils instance;

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    private Context context() {
        return SollavoApplication.getAppContext();
    }

    public String getString(int resId) {
        return getString(context(), resId);
    }

    public String getString(Context ctx, int resId) {
        return ctx.getString(resId);
    }

    /**
     * "::key" gives the string resource named key (the key itself when there is none); any other
     * text is returned as it is.
     */
    public String getString(CharSequence keyOrText) {
        if (keyOrText == null) {
            return null;
        }
        String text = keyOrText.toString();
        if (!text.startsWith(KEY_PREFIX)) {
            return text;
        }
        String key = text.substring(KEY_PREFIX.length());
        Context ctx = context();
        int resId = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
        return resId != 0 ? ctx.getString(resId) : key;
    }

    public Locale getLocale() {
        return context().getResources().getConfiguration().getLocales().get(0);
    }

    public boolean isRtlLocale() {
        return TextUtils.getLayoutDirectionFromLocale(getLocale()) == View.LAYOUT_DIRECTION_RTL;
    }
}
