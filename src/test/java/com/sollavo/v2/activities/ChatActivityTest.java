/*
 * Robolectric tests of the chat screen against a Firebase Realtime Database. Before each test, the
 * client features are fetched to get the database URL, and the current station's node is cleared.
 * Helpers seed messages into that node, open the screen and wait until its list is visible, then
 * read the messages either from the screen's adapter or straight from the database. The tests
 * cover the user-name dialog on a first visit, message order, sending, the rule that an empty
 * message is not sent, and what the adapter holds after the screen is closed.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.testing.StationServerRule;
import com.sollavo.v2.adapter.ChatAdapter;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Rule
    public StationServerRule station = new StationServerRule();

    /** The station's chat node in the stand-in database, emptied for each test. */
    private DatabaseReference room;

    /**
     * Runs after the rule starts. The database URL comes from the fetched features' Firebase keys,
     * so the features must be loaded first. The room is the child node named by the current
     * station id, and it is cleared so messages from one test do not show up in the next.
     */
    @Before
    public void loadFeaturesAndEmptyTheRoom() throws Exception {
        SollavoDataStore.getInstance().getClientFeatures(true);
        StationServerRule.await(() -> SollavoDataStore.getInstance().getClientFeatures() != null);
        String dbUrl = SollavoDataStore.getInstance().getClientFeatures().getFirebaseKeys().getDatabaseUrl();
        room = FirebaseDatabase.getInstance(dbUrl).getReference()
                .child(SollavoDataStore.getInstance().getCurrentStationId());
        room.removeValue();
    }

    /**
     * Returns only once the message list is visible, which the tests treat as the point where the
     * room has been loaded.
     */
    private ActivityController<ChatActivity> openChat() throws Exception {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        View list = controller.get().findViewById(R.id.list_of_messages);
        StationServerRule.await(() -> list.getVisibility() == View.VISIBLE);
        return controller;
    }

    private static ChatAdapter adapter(ChatActivity chat) {
        // The cast to ChatAdapter gives access to getItem; an adapter of another type would throw
        // ClassCastException.
        return (ChatAdapter) ((RecyclerView) chat.findViewById(R.id.list_of_messages)).getAdapter();
    }

    private static List<String> shownMessages(ChatActivity chat) {
        // The texts are read from the adapter's items rather than from bound views, so no layout
        // pass is needed.
        List<String> texts = new ArrayList<>();
        ChatAdapter adapter = adapter(chat);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            texts.add(adapter.getItem(i).getMessage());
        }
        return texts;
    }

    /**
     * Reads the room once, from the database rather than from the screen, so the tests can check
     * what was actually written.
     */
    private List<ChatMessage> stored() throws Exception {
        List<ChatMessage> messages = new ArrayList<>();
        // A one-element array lets the anonymous listener set a flag that the await lambda can
        // read, because locals captured by lambdas and inner classes must be effectively final.
        boolean[] read = new boolean[1];
        room.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) {
                    // Each child node is mapped back into a ChatMessage. Children arrive in key
                    // order, and push keys sort by creation time, so messages appear in the order
                    // they were pushed.
                    messages.add(child.getValue(ChatMessage.class));
                }
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        StationServerRule.await(() -> read[0]);
        return messages;
    }

    /**
     * Writes a message under a new push key with a fixed time in milliseconds. The tests space
     * their seeds 60_000 ms, or one minute, apart.
     */
    private void seed(String text, String user, long time) {
        ChatMessage message = new ChatMessage(text, user, "default_avatar");
        message.setTime(time);
        room.push().setValue(message);
    }

    @Test
    public void firstVisitAsksForAUserName() throws Exception {
        ChatActivity chat = openChat().get();

        // With no saved user name, the screen shows a name dialog as soon as it opens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.user_name)).setText("Ann");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StationServerRule.await(() -> !dialog.isShowing());

        // The saved name is the typed name followed by an underscore and a number. The pattern
        // [1-9][0-9]? accepts 1 to 99 without a leading zero, and the alternative accepts exactly
        // 100.
        assertTrue(PreferenceSettings.getInstance().getUserName().matches("Ann_([1-9][0-9]?|100)"));
        assertEquals("default_avatar", PreferenceSettings.getInstance().getUserLogo());
    }

    @Test
    public void theStationsMessagesAreListedOldestToNewest() throws Exception {
        // A saved user name means no name dialog should appear, which the last assertion checks.
        PreferenceSettings.getInstance().setUserName("Ann_7");
        seed("Good morning", "Ben_3", 1_700_000_000_000L);
        seed("Hi Ben", "Ann_7", 1_700_000_060_000L);
        seed("What a song!", "Cleo_41", 1_700_000_120_000L);

        ChatActivity chat = openChat().get();
        // Waits until all three seeds have arrived before comparing their order.
        StationServerRule.await(() -> adapter(chat).getItemCount() == 3);

        assertEquals(List.of("Good morning", "Hi Ben", "What a song!"), shownMessages(chat));
        // Passes when no dialog has ever been shown, or when the latest one is closed.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sendingAddsTheMessageToTheDatabaseAndTheListButAnEmptyOneIsNotSent() throws Exception {
        PreferenceSettings.getInstance().setUserName("Ann_7");
        PreferenceSettings.getInstance().setUserLogo("default_avatar");
        seed("Good morning", "Ben_3", 1_700_000_000_000L);
        ChatActivity chat = openChat().get();
        StationServerRule.await(() -> adapter(chat).getItemCount() == 1);
        EditText input = chat.findViewById(R.id.type_message);
        View send = chat.findViewById(R.id.send_message_container);

        // An empty text must not be written: afterwards the database still holds only the seeded
        // message.
        input.setText("");
        send.performClick();
        assertEquals(1, stored().size());

        // Taken before sending, so the stored time of the sent message can be checked as no
        // earlier than this.
        long before = System.currentTimeMillis();
        input.setText("Play it again!");
        send.performClick();
        StationServerRule.await(() -> adapter(chat).getItemCount() == 2);

        // The input box is cleared after a successful send.
        assertEquals("", input.getText().toString());
        assertEquals(List.of("Good morning", "Play it again!"), shownMessages(chat));
        List<ChatMessage> messages = stored();
        assertEquals(2, messages.size());
        // Index 1 is the sent message, because it was pushed after the seed.
        ChatMessage sent = messages.get(1);
        assertEquals("Play it again!", sent.getMessage());
        assertEquals("Ann_7", sent.getUser());
        assertEquals("default_avatar", sent.getAvatar());
        assertTrue(sent.getTime() >= before);
    }

    @Test
    public void leavingClosesTheConnection() throws Exception {
        PreferenceSettings.getInstance().setUserName("Ann_7");
        seed("Good morning", "Ben_3", 1_700_000_000_000L);
        ActivityController<ChatActivity> controller = openChat();
        ChatAdapter adapter = adapter(controller.get());
        StationServerRule.await(() -> adapter.getItemCount() == 1);

        // The activity is finished before the lifecycle is run down, so pause, stop and destroy
        // run on a finishing activity.
        controller.get().finish();
        controller.pause().stop().destroy();
        // A message written after the screen is destroyed is still stored, so the room holds two.
        // The adapter, however, must be empty, which shows the screen stopped listening and
        // cleared its list when it was destroyed.
        seed("Anyone here?", "Ben_3", 1_700_000_060_000L);
        assertEquals(2, stored().size());

        assertEquals(0, adapter.getItemCount());
    }
}
