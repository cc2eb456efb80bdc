/*
 * Base holder for list rows. It keeps the click listener for subclasses, looks up an optional
 * divider by id, and on each bind passes the model to ViewWrapper and then shows or hides the
 * divider. Subclasses must call this onBindView.
 */
package com.sollavo.v2.viewholder;

import android.view.View;

import androidx.annotation.CallSuper;

import com.clockbyte.admobadapter.ViewWrapper;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.bralevio.v2.rc.R;

public class GenericViewHolder<T> extends ViewWrapper<T, View> {
    protected GenericListAdapter.GenericListListener listener;
    protected int position;
    View divider;

    public GenericViewHolder(View itemView) {
        this(itemView, null);
    }

    @CallSuper
    public void onBindView(T model, boolean hiddenDivider) {
        super.onBindView(model);
        if (divider != null) {
            // INVISIBLE hides the divider but keeps its space, so the row height stays the same
            // either way.
            divider.setVisibility(hiddenDivider ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public GenericViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView);
        this.listener = listener;
        // Null when the row layout has no view with this id, which is why onBindView checks it.
        divider = itemView.findViewById(R.id.divider);
    }
}
