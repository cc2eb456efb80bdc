package com.sollavo.v2.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.sollavo.core.utils.SollavoApplication;

/**
 * URIs of the app's images: its drawables as android.resource URIs, and paths or URLs as URIs.
 */
public class ImageUtils {

    /** android.resource://package/id of a drawable, which Glide, Fresco and media items load. */
    public static Uri generateLocalUri(int drawableRes) {
        return Uri.parse(generateLocalPath(drawableRes));
    }

    /** The URI of a URL or path; null for an empty one. */
    public static Uri generateLocalUri(String pathOrUrl) {
        return TextUtils.isEmpty(pathOrUrl) ? null : Uri.parse(pathOrUrl);
    }

    public static String generateLocalPath(int drawableRes) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + SollavoApplication.getAppContext().getPackageName()
                + "/" + drawableRes;
    }
}
