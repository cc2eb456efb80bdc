/*
 * STAND-IN for RecyclerViewAdapterBase of the clockbyte AdmobAdapter library
 * (com.clockbyte:admobadapter), which no registry serves at any version; the app uses it in its own
 * AndroidX form, on the app's GenericViewHolder. Only the members the app calls.
 */
package com.clockbyte.admobadapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.v2.viewholder.GenericViewHolder;

/** An adapter that builds each row's view and holder, and binds rows through onBindView. */
public abstract class RecyclerViewAdapterBase extends RecyclerView.Adapter<GenericViewHolder> {

    public abstract Object getItem(int position);

    protected abstract View onCreateItemView(ViewGroup parent, int viewType);

    protected abstract void onBindView(GenericViewHolder holder, int position);

    @NonNull
    @Override
    public GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GenericViewHolder(onCreateItemView(parent, viewType));
    }

    @Override
    public void onBindViewHolder(@NonNull GenericViewHolder holder, int position) {
        onBindView(holder, position);
    }
}
