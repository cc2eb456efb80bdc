package com.sollavo.core.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the id of the last push handled, so a redelivered push is not shown twice.
 */
public class PushUtils {

    private static final String PREFS_NAME = "push_utils";
    private static final String LAST_MESSAGE_ID_KEY = "last_message_id";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The last stored msgID; "" when there is none.
     */
    public static String getLastMessageId(Context context) {
        String id = prefs(context).getString(LAST_MESSAGE_ID_KEY, "");
        return id != null ? id : "";
    }

    public static void setLastMessageId(Context context, String messageId) {
        prefs(context).edit().putString(LAST_MESSAGE_ID_KEY, messageId).apply();
    }
}
