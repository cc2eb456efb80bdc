package com.sollavo.v2.utils;

import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.SollavoApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * URIs of the app's images: its drawables as android.resource URIs, and paths or URLs as URIs.
 * It also blurs copies of images for the backgrounds of heroes, and drops those backgrounds when
 * the app is in the background and the system needs memory.
 */
public class ImageUtils {

    private static final int BLUR_PASSES = 3;

    private static final Set<ImageView> blurredImages = Collections.newSetFromMap(new WeakHashMap<>());
    private static Context trimCallbacksOwner;

    private final int blurRadius;

    public ImageUtils(Context context) {
        blurRadius = context.getResources().getInteger(R.integer.hero_blur_radius);
    }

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

    /** A blurred copy of the image at that size; the image itself is left as it is. */
    public Bitmap getBlurredBackground(Bitmap source, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            boxBlur(pixels, buffer, height, width, 1, width);
            boxBlur(buffer, pixels, width, height, width, 1);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each pixel with its neighbours within the radius along one direction: lines of
     * length pixels, a step apart within a line and lineStep apart between lines.
     */
    private void boxBlur(int[] in, int[] out, int lines, int length, int step, int lineStep) {
        int window = 2 * blurRadius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -blurRadius; i <= blurRadius; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
                int leaving = in[start + clamp(i - blurRadius, length) * step];
                int entering = in[start + clamp(i + blurRadius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return Math.max(0, Math.min(length - 1, index));
    }

    public static void setBackground(View view, Bitmap bitmap) {
        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
    }

    /** Registers an image view whose background is a blurred copy, to be dropped under memory pressure. */
    public static void addImg(ImageView view) {
        blurredImages.add(view);
        Context app = view.getContext().getApplicationContext();
        if (app != trimCallbacksOwner) {
            trimCallbacksOwner = app;
            app.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    if (level >= TRIM_MEMORY_BACKGROUND) {
                        dropBlurredBackgrounds();
                    }
                }

                @Override
                public void onLowMemory() {
                    dropBlurredBackgrounds();
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                }
            });
        }
    }

    private static void dropBlurredBackgrounds() {
        for (ImageView view : new ArrayList<>(blurredImages)) {
            view.setBackground(null);
        }
    }
}
