/*
 * Parses a server response string off the main thread and turns it into a Model. The response
 * counts as failed when its "status" is not 0, when its "data" object is empty, or when parsing or
 * createModel throws. Otherwise "data" goes to the request's createModel and "dataHash" is
 * attached. onPostExecute then reports on the main thread: onFailed gets the constructor's JSON
 * string, and onSuccess gets the model, which may be null.
 */
package com.sollavo.v2.asynctasks;

import android.os.AsyncTask;

import com.sollavo.core.models.Model;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.Utils;

import org.json.JSONObject;

public class ModelRequestAsyncHandler extends AsyncTask<String, Integer, Model> {
    private final ModelRequest _request;
    private final String _content;
    private final RequestResultListener listener;

    private boolean _didFail;

    public interface RequestResultListener {
        void onSuccess(ModelRequest request, Model model);
        void onFailed(ModelRequest request, String contentJSONString);
        Model getModel();
    }

    public ModelRequestAsyncHandler(ModelRequest request, String jsonString, RequestResultListener listener) {
        _request = request;
        _content = jsonString;
        this.listener = listener;
    }

    private boolean responseDataLegal(JSONObject dataJSON) {
        return dataJSON.length() > 0;
    }

    @Override
    protected Model doInBackground(String... args) {
        _didFail = false;

        Model model = null;
        // No argument, or an empty one, skips parsing and leaves _didFail false, so onSuccess
        // receives a null model.
        if (args.length > 0 && args[0].length() > 0) {

            try {
                JSONObject contentJSON = new JSONObject(args[0]);

                if ((contentJSON.getInt("status") != 0)
                        || !responseDataLegal(contentJSON.getJSONObject("data"))) {
                    Logger.logE("ModelRequest: Server refused request");
                    _didFail = true;

                } else {
                    // Reached only with status 0 and a non-empty "data"; a null result from
                    // createModel still counts as success.
                    model = _request.createModel(contentJSON.getJSONObject("data"));
                    if (model != null) {
                        model.dataHash = Utils.nullifyIfNull(contentJSON.optString("dataHash"));
                    }
                }

            } catch (Exception e) {
                _didFail = true;
            }
        }

        return model;
    }

    @Override
    protected void onPostExecute(Model model) {
        super.onPostExecute(model);
        if (_didFail) {
            // Passes the string given to the constructor, which need not be the one parsed in
            // doInBackground.
            listener.onFailed(_request, _content);

        } else {
            listener.onSuccess(_request, model);
        }
    }
}
