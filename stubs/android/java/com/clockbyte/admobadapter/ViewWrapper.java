/*
 * STAND-IN for ViewWrapper of the clockbyte AdmobAdapter library (com.clockbyte:admobadapter),
 * which no registry serves at any version; the app uses it in its own AndroidX form, with the
 * item type as a second parameter. Only the members the app calls.
 */
package com.clockbyte.admobadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A holder that wraps its item view and keeps the item bound to it. */
public class ViewWrapper<T, V extends View> extends RecyclerView.ViewHolder {

    private T item;

    public ViewWrapper(V itemView) {
        super(itemView);
    }

    public void onBindView(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    @SuppressWarnings("unchecked")
    public V getView() {
        return (V) itemView;
    }
}
