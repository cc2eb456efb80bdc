/*
 * Backs the chat screen with a Firebase Realtime Database tree that has one child node per station
 * holding its messages. The constructor reads that node once and tells the presenter listener
 * whether it loaded or was cancelled. Sending pushes new messages under the same node, and old
 * messages are pruned by their time value. User name and avatar come from PreferenceSettings, and
 * ad settings come from the client features held by SollavoDataStore.
 */
package com.sollavo.v2.models.mvp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.ChatActivityPresenter;
import com.bralevio.v2.rc.R;

import java.util.Random;

/**
 * Model provides the interaction between {@link ChatActivityPresenter} and storage
 */
public class ChatActivityModel {

    /**
     * Root reference of the default database; every station path is built as a child of it.
     */
    private DatabaseReference mFirebaseDatabase;
    private ChatActivityPresenter.ChatActivityListener listener;

    public ChatActivityModel(ChatActivityPresenter.ChatActivityListener listener) {
        this.listener = listener;
        mFirebaseDatabase = FirebaseDatabase.getInstance().getReference();
        // This single-value read only signals readiness: the snapshot is not kept, and the
        // listener gets dataLoaded or failedToLoadData once.
        mFirebaseDatabase
                .child(SollavoDataStore.getInstance().getCurrentStationId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        listener.dataLoaded();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        listener.failedToLoadData();
                    }
                });

    }

    /**
     * Banner ad unit from the client features; an empty string when the features or their ad
     * section are absent.
     */
    public String getAdUnitId() {
        ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        if (featuresModel != null && featuresModel.getFeatureAds() != null) {
            return featuresModel.getFeatureAds().getBannerAd();
        } else {
            return "";
        }
    }

    /**
     * The station id is read on each call, so a station change after construction is reflected
     * here, unlike the node read in the constructor.
     */
    public DatabaseReference getFirebaseDatabaseWithRoom() {
        // Root node of chat is a station id
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        return this.mFirebaseDatabase.child(stationId);
    }

    public DatabaseReference getFirebaseDatabase() {
        return this.mFirebaseDatabase;
    }

    /**
     * goOffline and goOnline act on the whole FirebaseDatabase instance, not only the chat node,
     * so every reference using it stays disconnected until openDbConnection runs.
     */
    public void closeDbConnection() {
        FirebaseDatabase.getInstance().goOffline();
    }

    public void openDbConnection() {
        FirebaseDatabase.getInstance().goOnline();
    }

    public String getMessageHint() {
        return LocaleUtils.getInstance().getString(R.string.app_message_title);
    }

    /**
     * True when the network is exactly adMob, and also true when the features or the ad section
     * are missing, so Google ads are the default.
     */
    public boolean isGoogleAd() {
        ClientFeaturesModel featuresModel = SollavoDataStore.getInstance().getClientFeatures();
        if (featuresModel != null && featuresModel.getFeatureAds() != null) {
            return TextUtils.equals(featuresModel.getFeatureAds().getAdNetwork(), "adMob");
        } else {
            return true;
        }
    }

    /**
     * push() creates a new unique child key under the station node, so each send adds a message
     * instead of overwriting one; the outcome is only logged and is not reported to the listener.
     */
    public void sendMessage(Context context, String message) {
        ChatMessage chatMessage = new ChatMessage(message, getUserName(), getUserAvatar());

        // Root node of chat is a station id
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();

        this.mFirebaseDatabase.child(stationId).push().setValue(chatMessage, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if (databaseError != null) {
                    Log.d("MainActivityModel", databaseError.getMessage());
                } else {
                    Log.d("MainActivityModel", "Message sent successful");
                }
            }
        });
    }

    public String getUserName() {
        return PreferenceSettings.getInstance().getUserName();
    }

    public String getUserAvatar() {
        return PreferenceSettings.getInstance().getUserLogo();
    }

    public boolean isUserNameExists() {
        return !TextUtils.isEmpty(getUserName());
    }

    /**
     * Appends an underscore and a number from 1 to 100, because nextInt(100) yields 0 to 99. For
     * example, guest with nextInt returning 41 is stored as guest_42.
     */
    public void updateName(String name) {
        String finalName = name;
        Random random = new Random();
        int value = random.nextInt(100) + 1;
        finalName += "_" + String.valueOf(value);

        PreferenceSettings.getInstance().setUserName(finalName);
        // A default avatar key is written only when none is stored, so an existing avatar survives
        // a rename.
        if (TextUtils.isEmpty(PreferenceSettings.getInstance().getUserLogo())) {
            PreferenceSettings.getInstance().setUserLogo("default_avatar");
        }
    }

    /**
     * Each matching child is deleted with its own removeValue call, so the removals are separate
     * writes rather than one batched update.
     */
    public void removeItemsWithTime(long time) {
        // Root node of chat is a station id
        String stationId = SollavoDataStore.getInstance().getCurrentStationId();
        // One read: the messages at or before the time are removed once, and no listener stays.
        this.mFirebaseDatabase.child(stationId).orderByChild("time").endAt(time).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot idSnapshot : dataSnapshot.getChildren()) {
                        idSnapshot.getRef().removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("MainActivityModel", "Error found");
            }
        });
    }
}
