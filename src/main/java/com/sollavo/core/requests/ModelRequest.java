/*
 * Base for the server requests: a subclass names its request type, gives its arguments and turns
 * the reply's data into a model. This class builds and caches the params, posts them through
 * SollavoClient and routes the result. On a successful HTTP reply, send passes the body to
 * ModelRequestAsyncHandler on the main thread. Transport errors, HTTP errors and onFailed all end
 * in fail, while onSuccess keeps the model. Set the handler before sending, or use send(handler);
 * without one, results are only logged or stored.
 */
package com.sollavo.core.requests;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.bralevio.v2.rc.BuildConfig;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.Utils;
import com.sollavo.v2.asynctasks.ModelRequestAsyncHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * A request to the station's server. The params carry the request type, its "args" (always with
 * the current stationId unless the request sets its own) and the client's details. The reply's
 * envelope is parsed by ModelRequestAsyncHandler, and the handler hears the result on the main
 * thread.
 */
public abstract class ModelRequest implements ModelRequestAsyncHandler.RequestResultListener {

    /**
     * Called on the main thread with the outcome of one send.
     */
    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model model);

        void onFailure(ModelRequest request, Throwable error, String content);
    }

    protected static final String REQUEST_TYPE_KEY = "requestType";
    protected static final String ARGS_KEY = "args";
    private static final String STATION_ID_KEY = "stationId";
    private static final String SOURCE_KEY = "source";

    /**
     * Built once by getRequestParams and reused on every later send of this instance.
     */
    protected JSONObject _params;
    /**
     * Added to args as "source" when non-null; it must be set before the params are first built,
     * because later changes are not picked up.
     */
    protected String _sourceValue;
    private ResponseHandler handler;
    /**
     * The model from the last successful reply, null until one arrives.
     */
    private Model model;

    protected abstract String getRequestType();

    protected abstract JSONObject getRequestArguments();

    public abstract Model createModel(JSONObject data) throws JSONException;

    public abstract ModelRequest copyFresh();

    protected JSONObject getRequestParams() {
        // Cache check: the args, the station and the client details are fixed at the first call.
        if (_params == null) {
            JSONObject params = new JSONObject();
            try {
                JSONObject args = getRequestArguments();
                // A request that returns no arguments still gets an args object to carry the
                // station id.
                if (args == null) {
                    args = new JSONObject();
                }
                // Fills in the current station only when the subclass gave no stationId of its
                // own.
                if (!args.has(STATION_ID_KEY)) {
                    args.put(STATION_ID_KEY, SollavoDataStore.getInstance().getCurrentStationId());
                }
                if (_sourceValue != null) {
                    args.put(SOURCE_KEY, _sourceValue);
                }
                params.put(REQUEST_TYPE_KEY, getRequestType());
                params.put(ARGS_KEY, args);
                params.put("appId", BuildConfig.APPLICATION_ID);
                params.put("appVersion", Utils.getVersionName());
                params.put("platform", "android");
                params.put("osVersion", Build.VERSION.RELEASE);
                params.put("deviceModel", Build.MODEL);
                params.put("language", Locale.getDefault().getLanguage());
            } catch (JSONException e) {
                Logger.logE("ModelRequest: failed building params", e);
            }
            _params = params;
        }
        return _params;
    }

    public void setHandler(ResponseHandler handler) {
        this.handler = handler;
    }

    public void send(ResponseHandler handler) {
        setHandler(handler);
        send();
    }

    public void send() {
        // OkHttp runs the callback on a background thread; each outcome is posted to the main
        // looper so handlers run on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        SollavoClient.post(getRequestParams(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> fail(e, null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String content;
                // try-with-resources closes the response once its body is read; body().string()
                // can consume the body only once.
                try (Response r = response) {
                    content = r.body().string();
                }
                // Status and code stay readable after the close; a non-2xx reply goes to fail with
                // its body as content, e.g. "HTTP 500".
                if (!response.isSuccessful()) {
                    mainHandler.post(() -> fail(new IOException("HTTP " + response.code()), content));
                    return;
                }
                // This request implements RequestResultListener, which is how onSuccess and
                // onFailed below are reached.
                mainHandler.post(() -> new ModelRequestAsyncHandler(ModelRequest.this, content, ModelRequest.this)
                        .execute(content));
            }
        });
    }

    private void fail(Throwable error, String content) {
        // Logged whether or not a handler is set.
        Logger.logE("ModelRequest: " + getRequestType() + " failed", error);
        if (handler != null) {
            handler.onFailure(this, error, content);
        }
    }

    @Override
    public void onSuccess(ModelRequest request, Model model) {
        // Stored before the handler runs, so getModel already returns it inside the handler's
        // onSuccess.
        this.model = model;
        if (handler != null) {
            handler.onSuccess(request, model);
        }
    }

    @Override
    public void onFailed(ModelRequest request, String contentJSONString) {
        // The exception carries the request type, and the raw reply is passed on as content.
        fail(new IOException("Server refused request " + getRequestType()), contentJSONString);
    }

    @Override
    public Model getModel() {
        return model;
    }
}
