/*
 * Supplies the Cast framework's options: casting uses the default media receiver that the Cast
 * library defines, and no further session providers are added.
 */
package com.sollavo.core.player;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * The Cast framework's options (named in the manifest): the default media receiver plays the
 * station's streams.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        // Takes the receiver id constant from the Cast library rather than an id of a custom
        // receiver.
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here means there are no additional session providers beyond the Cast one.
        return null;
    }
}
