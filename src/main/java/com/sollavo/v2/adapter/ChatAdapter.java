/*
 * Shows chat messages from a Firebase-backed query in a RecyclerView as two row kinds: messages
 * whose user equals the stored user name, and all others. getItemViewType picks the kind, and
 * onCreateViewHolder inflates the matching layout and tells the holder whether the row is the
 * sender's. onBindViewHolder hands each message and its position to the holder. The holder reads
 * neighbouring messages through the adapter's getItem and getItemCount to group consecutive
 * messages from one user into runs, then picks the bubble shape and the name and avatar visibility
 * from where the message sits in its run.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatAdapter extends FirebaseRecyclerAdapter<ChatMessage, ChatAdapter.MessageViewHolder> {

    /**
     * View type for rows whose user matches the stored user name; WORLD_IDENTIFIER marks every
     * other row.
     */
    private static final int SENDER_IDENTIFIER = 0;
    private static final int WORLD_IDENTIFIER = 1;

    public ChatAdapter(@NonNull FirebaseRecyclerOptions<ChatMessage> options) {
        super(options);
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = getItem(position);
        // TextUtils.equals treats two nulls as equal, so a null stored name and a null message
        // user make the row count as the sender's.
        return TextUtils.equals(PreferenceSettings.getInstance().getUserName(), message.getUser()) ? SENDER_IDENTIFIER : WORLD_IDENTIFIER;
    }

    @Override
    protected void onBindViewHolder(@NonNull MessageViewHolder holder, int position, @NonNull ChatMessage model) {
        holder.onBind(model, position);
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // One comparison against SENDER_IDENTIFIER chooses both the layout and the holder's
        // isSender flag, so the two always agree.
        int contentLayoutId = (viewType == SENDER_IDENTIFIER) ? R.layout.my_message_layout : R.layout.message_layout;
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(contentLayoutId, viewGroup, false);
        return new MessageViewHolder(view, (viewType == SENDER_IDENTIFIER));
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * onBind uses all five of these views, so both layouts need every one of these ids.
         */
        TextView message, userName, time;
        ImageView avatar;
        ViewGroup textHolder;

        /**
         * Fixed when the holder is created, which stays correct because RecyclerView only reuses a
         * holder for rows of the same view type.
         */
        boolean isSender;

        MessageViewHolder(View v, boolean isSender) {
            super(v);
            message = v.findViewById(R.id.message_text);
            userName = v.findViewById(R.id.user_name);
            time = v.findViewById(R.id.message_time);
            avatar = v.findViewById(R.id.avatar);
            textHolder = v.findViewById(R.id.textHolder);
            this.isSender = isSender;
        }

        private Drawable findDrawableByName(Context ctx, String resourceName) {
            Resources res = ctx.getResources();
            return res.getDrawable(res.getIdentifier(resourceName, "drawable", ctx.getPackageName()));
        }

        void onBind(ChatMessage chatMessage, int position) {
            // Neighbours come from the adapter's current snapshot, and at either end the missing
            // neighbour is null. For example, the last of 5 messages (position 4) has no next
            // message and takes the final bubble.
            ChatMessage nextMessage = position + 1 < getItemCount() ? getItem(position + 1) : null;
            ChatMessage prevMessage = position > 0 ? getItem(position - 1) : null;

            // A following message from the same user means this one is mid-run, so it gets the
            // plain bubble and an INVISIBLE avatar that still keeps its layout space.
            if (nextMessage != null && TextUtils.equals(chatMessage.getUser(), nextMessage.getUser())) {
                textHolder.setBackgroundResource(isSender ? R.drawable.bubble_background_sender : R.drawable.bubble_background);
                avatar.setVisibility(View.INVISIBLE);
            } else {
                // Last message of a run (or of the list) gets the "final" bubble, and the avatar
                // unless it is the sender's. Visibility may still be overridden below.
                textHolder.setBackgroundResource(isSender ? R.drawable.bubble_background_sender_final : R.drawable.bubble_background_final);
                avatar.setVisibility(isSender ? View.INVISIBLE : View.VISIBLE);
            }

            // Visibility is only refined when a previous message exists; the first message starts
            // a run. The name shows only at the start of another user's run, and the avatar only
            // at the end of a run, never for the sender.
            if (prevMessage == null) {
                userName.setVisibility(isSender ? View.GONE : View.VISIBLE);
            } else {
                boolean sameUserNext = nextMessage != null && TextUtils.equals(chatMessage.getUser(), nextMessage.getUser());
                if (TextUtils.equals(chatMessage.getUser(), prevMessage.getUser())) {
                    // Example with A, A, A from another user: position 1 has a previous and a next
                    // message from A, so the name is GONE and the avatar INVISIBLE. Position 2 has
                    // no next message, so its avatar shows.
                    avatar.setVisibility(isSender || sameUserNext ? View.INVISIBLE : View.VISIBLE);
                    userName.setVisibility(View.GONE);
                } else {
                    userName.setVisibility(isSender ? View.GONE : View.VISIBLE);
                    avatar.setVisibility(isSender || sameUserNext ? View.INVISIBLE : View.VISIBLE);
                }
            }

            message.setText(chatMessage.getMessage());
            userName.setText(chatMessage.getUser());

            // Formats the message time, read as milliseconds, as 24-hour hours and minutes in the
            // device locale; a new formatter is built on every bind.
            DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String messageTime = dateFormat.format(new Date(chatMessage.getTime()));
            time.setText(messageTime);

            // Every row gets the same default avatar image, whoever the user is.
            avatar.setImageResource(R.drawable.default_avatar);
        }
    }
}
