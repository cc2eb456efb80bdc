package com.sollavo.v2.triton;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live stream's URL for a station that streams through Triton: the server resolves the
 * station's mount to a ready URL. A URL that failed is dropped and asked for again.
 */
public class TritonRequestHelper {

    private static TritonRequestHelper instance;

    private String stream = "";
    private boolean requesting;

    public static synchronized TritonRequestHelper getInstance() {
        if (instance == null) {
            instance = new TritonRequestHelper();
            instance.repeatRequest();
        }
        return instance;
    }

    /** The ready stream URL, or "" while there is none. */
    public synchronized String getStream() {
        return stream;
    }

    /** Asks for the stream URL, unless a request is under way. */
    public synchronized void repeatRequest() {
        if (requesting) {
            return;
        }
        requesting = true;
        new TritonStreamRequest().send(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                String url = ((ShowModel) model).getStreamUrl();
                synchronized (TritonRequestHelper.this) {
                    requesting = false;
                    stream = url != null ? url : "";
                }
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                Logger.logE("TritonRequestHelper: no stream", error);
                synchronized (TritonRequestHelper.this) {
                    requesting = false;
                }
            }
        });
    }

    /** The current URL failed: it is dropped and a new one asked for. */
    public synchronized void notifyStreamFailed() {
        stream = "";
        repeatRequest();
    }

    /** Resolves the current station's Triton stream; the answer carries its streamUrl. */
    private static class TritonStreamRequest extends ModelRequest {
        @Override
        protected String getRequestType() {
            return "getTritonStream";
        }

        @Override
        protected JSONObject getRequestArguments() {
            return null;
        }

        @Override
        public Model createModel(JSONObject data) throws JSONException {
            return new ShowModel(data);
        }

        @Override
        public ModelRequest copyFresh() {
            return new TritonStreamRequest();
        }
    }
}
