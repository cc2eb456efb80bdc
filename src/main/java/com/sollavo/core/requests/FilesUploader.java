/*
 * Uploads one file as a multipart form POST to the upload endpoint and reports the outcome through
 * an OnResponseListener; the file is a recorded shoutout, a profile image or a log report. Each
 * public send method builds a RequestBody and passes it to send. On a new background thread, send
 * reads the current client and station ids, adds form fields chosen by the file Type, runs the
 * call synchronously and calls the listener on that same thread. getRequestType returns the Type
 * key, and the other ModelRequest hooks return null.
 */
package com.sollavo.core.requests;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class FilesUploader extends ModelRequest {

    private static final String NAME_KEY = "file";
    private static final String END_POINT = "/V2UploadFile.ashx";
    private static final String FILE_TYPE_KEY = "type";
    private static final String CLIENT_ID_KEY = "userid";
    private static final String STATION_ID_KEY = "stationid";
    private static final String TITLE_KEY = "title";
    private static final String USER_ID_KEY = "user_id";
    private static final String APP_DETAILS_KEY = "deviceDetails";
    private static final String USER_EMAIL_KEY = "email";
    private static final String USER_COMPLAINTS_KEY = "complaintDetails";

    private OkHttpClient httpClient = new OkHttpClient();
    private String clientId;
    private String stationId;
    private Type fileType;
    private OnResponseListener listener;
    private String userId;
    private String email;

    /**
     * Each constant pairs two values: the text sent in the "type" form field, and the media type
     * used for the file body when no better one is known.
     */
    public enum Type {
        RECORD("shoutout", MediaType.parse("audio/mpeg")),
        EMAIL_IMAGE("profileImage", MediaType.parse("image/*")),
        REPORT("logReport", MediaType.parse("text/plain"));

        MediaType type;
        String keyType;

        Type(String key, MediaType type) {
            this.keyType = key;
            this.type = type;
        }
    }

    /**
     * Both callbacks run on the upload thread, not on the thread that started the upload.
     */
    public interface OnResponseListener {
        void onSuccess(Response response);

        void onFailure();
    }

    /**
     * This is the only public constructor, and the only place fileType is set; send and
     * getRequestType both read it.
     */
    public FilesUploader(FilesUploader.Type type, OnResponseListener listener) {
        this(listener);
        this.fileType = type;
    }

    private FilesUploader(OnResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Queries the content resolver for the uri and reads the named column from the first row. A
     * null or empty cursor, a missing column or any other exception gives the empty string. The
     * cursor is closed by try-with-resources.
     */
    private String getCursorFieldFromUri(Uri uri, String fieldName) {
        try (Cursor returnCursor =
                    SollavoApplication.getAppContext().getContentResolver().query(uri, null, null, null, null)) {
            if (returnCursor != null && returnCursor.getCount() != 0) {
                int nameIndex = returnCursor.getColumnIndexOrThrow(fieldName);
                returnCursor.moveToFirst();
                return returnCursor.getString(nameIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void send(final String typeCaption, final String fileName, final RequestBody sourceFile) {
        new Thread(new Runnable() {
            public void run() {
                // Background priority keeps the upload from competing with foreground work.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // The ids are read when the upload runs and stored in this uploader's fields.
                    // Without a client model, the client id is sent as an empty string.
                    ClientModel client = SollavoDataStore.getInstance().getClientModel(false);
                    clientId = client != null ? client.getClientId() : "";
                    stationId = SollavoDataStore.getInstance().getCurrentStationId();

                    MultipartBody.Builder builder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart(CLIENT_ID_KEY, clientId)
                            .addFormDataPart(STATION_ID_KEY, stationId)
                            .addFormDataPart(NAME_KEY, fileName, sourceFile)
                            .addFormDataPart(FILE_TYPE_KEY, fileType.keyType);

                    // A report puts the caption under complaintDetails; other types put it under
                    // title. A null or empty caption adds neither field.
                    if (!TextUtils.isEmpty(typeCaption)) {
                        if (fileType == Type.REPORT) {
                            builder.addFormDataPart(USER_COMPLAINTS_KEY, typeCaption);
                        } else {
                            builder.addFormDataPart(TITLE_KEY, typeCaption);
                        }
                    }

                    // Image uploads add the user id given to sendBitmap. Reports add the email
                    // only when it is non-empty, plus the base request params as JSON text under
                    // deviceDetails.
                    if (fileType == Type.EMAIL_IMAGE) {
                        builder.addFormDataPart(USER_ID_KEY, userId);
                    } else if (fileType == Type.REPORT) {
                        if (!TextUtils.isEmpty(email)) {
                            builder.addFormDataPart(USER_EMAIL_KEY, email);
                        }
                        builder.addFormDataPart(APP_DETAILS_KEY, getRequestParams().toString());
                    }

                    MultipartBody requestBody = builder.build();
                    Request request = new Request.Builder()
                            .url(SollavoClient.getAbsoluteUrl(END_POINT))
                            .post(requestBody)
                            .build();

                    Logger.logD("REPORT_PROBLEM: OkHttp: newCall.execute()");
                    Response response = httpClient.newCall(request).execute();

                    // Only status 200 counts as success, and its Response goes to the listener
                    // unread. Any other code, including other 2xx codes, logs the message and body
                    // and then reports failure.
                    if (response.code() == 200) {
                        Logger.logD("REPORT_PROBLEM: Status code 200. OK");
                        listener.onSuccess(response);
                    } else {
                        String responseMessage = response.message();
                        String responseBody = response.body().string();
                        Logger.logD("REPORT_PROBLEM: Failed to send report. Response code: " + response.code()
                                + "\n RESPONSE MESSAGE: " + responseMessage
                                + "\n RESPONSE BODY:" + responseBody);
                        listener.onFailure();
                    }
                } catch (Exception e) {
                    Logger.logD("REPORT_PROBLEM: Failed to send report ERROR: " + e);
                    e.printStackTrace();
                    listener.onFailure();
                }
            }
        }).start();
    }

    @Override
    protected String getRequestType() {
        return fileType.keyType;
    }

    @Override
    protected JSONObject getRequestArguments() {
        return null;
    }

    @Override
    public Model createModel(JSONObject jsonObject) throws JSONException {
        return null;
    }

    @Override
    public ModelRequest copyFresh() {
        return null;
    }

    public void sendBitmap(Uri bmpUri, String userId) throws IOException {
        this.userId = userId;
        ContentResolver cr = SollavoApplication.getAppContext().getContentResolver();
        InputStream inputStream = cr.openInputStream(bmpUri);
        if (inputStream != null) {
            // The whole stream is read: available() and a single read may give only a part of it.
            byte[] data = Okio.buffer(Okio.source(inputStream)).readByteArray();
            String uriType = getCursorFieldFromUri(bmpUri, "mime_type");
            RequestBody fileBody = RequestBody.create(TextUtils.isEmpty(uriType) ? fileType.type : MediaType.parse(uriType), data, 0, data.length);
            send("", getCursorFieldFromUri(bmpUri, OpenableColumns.DISPLAY_NAME), fileBody);
            // The stream can be closed once send has started, because the body holds the bytes
            // already read rather than the stream.
            inputStream.close();
        }
    }

    /**
     * The file body is read from disk only when the request is written on the upload thread. The
     * title is sent only when it is non-empty.
     */
    public void sendRecord(String filePath, String messageTitle) {
        File file = new File(filePath);
        RequestBody fileBody = RequestBody.create(fileType.type, file);
        send(messageTitle, file.getName(), fileBody);
    }

    /**
     * The email is stored before send so the upload thread can add it to the form.
     */
    public void sendReport(String filePath, String userEmail, String textMessage) {
        File file = new File(filePath);
        RequestBody fileBody = RequestBody.create(fileType.type, file);
        this.email = userEmail;
        send(textMessage, file.getName(), fileBody);
    }
}
