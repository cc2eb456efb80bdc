package com.sollavo.core.clients;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

/**
 * STAND-IN for the station's sign-in service, which is not rebuilt here. Its registration screen
 * is the system's account chooser; no one counts as registered and there is no user e-mail.
 */
public class RegistrationManager {

    private static RegistrationManager instance;

    public static synchronized RegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegistrationManager();
        }
        return instance;
    }

    public boolean isRegistered() {
        return false;
    }

    public String getUserEmail() {
        return null;
    }

    /** The screen that signs the user in; it answers RESULT_OK with the chosen account. */
    public Intent getRegistrationIntent() {
        return AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null);
    }
}
