package com.sollavo.core.clients;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONObject;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The HTTP client of the station's server. The server's base URL is the setting
 * {@link #BASE_URL_KEY} in the app's default preferences; without it, R.string.server_base_url.
 */
public class SollavoClient {

    public static final String BASE_URL_KEY = "server_base_url";
    private static final String REQUEST_PATH = "/V2Request.ashx";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static OkHttpClient httpClient;

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    public static String getBaseUrl() {
        Context context = SollavoApplication.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(BASE_URL_KEY, context.getString(R.string.server_base_url));
    }

    public static String getAbsoluteUrl(String relativePath) {
        return getBaseUrl() + relativePath;
    }

    /**
     * Posts the request params as JSON; the callback runs on OkHttp's thread.
     */
    public static void post(JSONObject params, Callback callback) {
        Request request = new Request.Builder()
                .url(getAbsoluteUrl(REQUEST_PATH))
                .post(RequestBody.create(params.toString(), JSON))
                .build();
        getHttpClient().newCall(request).enqueue(callback);
    }
}
