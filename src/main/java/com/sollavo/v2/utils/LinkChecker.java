package com.sollavo.v2.utils;

import android.os.AsyncTask;

import com.sollavo.core.clients.SollavoClient;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Tells whether a stream's URL answers: valid for a 2xx or 3xx answer, otherwise invalid. The
 * listener hears it on the main thread.
 */
public class LinkChecker extends AsyncTask<Void, Void, Boolean> {

    public interface ResponseListener {
        void valid();

        void invalid();
    }

    private final String url;
    private final ResponseListener listener;

    public LinkChecker(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try (Response response = SollavoClient.getHttpClient().newCall(new Request.Builder().url(url).head().build()).execute()) {
            return response.code() < 400;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean valid) {
        if (valid) {
            listener.valid();
        } else {
            listener.invalid();
        }
    }
}
