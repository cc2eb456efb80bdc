/*
 * STAND-IN for com.firebase.ui.database.FirebaseRecyclerAdapter (FirebaseUI for Realtime
 * Database), which no registry here serves: between startListening and stopListening it follows
 * its query live and tells the RecyclerView which items were inserted, changed or removed;
 * stopListening empties it.
 */
package com.firebase.ui.database;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A RecyclerView adapter over the children of a query, in query order. */
public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> options;
    private final List<String> keys = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private final List<T> items = new ArrayList<>();
    private boolean listening;

    private final ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            if (listening) {
                update(snapshot);
            }
        }

        // A cancelled query is dropped silently here, unlike FirebaseUI, whose adapter passes the
        // error to its overridable onError.
        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    public FirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (!listening) {
            listening = true;
            options.getQuery().addValueEventListener(listener);
        }
    }

    public void stopListening() {
        if (listening) {
            listening = false;
            options.getQuery().removeEventListener(listener);
            int count = items.size();
            keys.clear();
            values.clear();
            items.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);

    /** Applies the new children: removals, then insertions and changes in the new order. */
    private void update(DataSnapshot snapshot) {
        List<DataSnapshot> children = new ArrayList<>();
        List<String> newKeys = new ArrayList<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            children.add(child);
            newKeys.add(child.getKey());
        }
        for (int i = keys.size() - 1; i >= 0; i--) {
            if (!newKeys.contains(keys.get(i))) {
                keys.remove(i);
                values.remove(i);
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
        List<String> kept = new ArrayList<>(newKeys);
        kept.retainAll(keys);
        // A reorder of the remaining children reloads the whole list with notifyDataSetChanged
        // here, unlike FirebaseUI, which reports each move with notifyItemMoved.
        if (!kept.equals(keys)) {
            // the order of the remaining children changed: take the new list whole
            keys.clear();
            values.clear();
            items.clear();
            for (DataSnapshot child : children) {
                add(keys.size(), child);
            }
            notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            DataSnapshot child = children.get(i);
            if (i < keys.size() && keys.get(i).equals(child.getKey())) {
                if (!Objects.equals(values.get(i), child.getValue())) {
                    values.set(i, child.getValue());
                    items.set(i, options.getParser().parseSnapshot(child));
                    notifyItemChanged(i);
                }
            } else {
                add(i, child);
                notifyItemInserted(i);
            }
        }
    }

    private void add(int position, DataSnapshot child) {
        keys.add(position, child.getKey());
        values.add(position, child.getValue());
        items.add(position, options.getParser().parseSnapshot(child));
    }
}
