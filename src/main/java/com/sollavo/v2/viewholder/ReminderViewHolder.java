/*
 * Binds a ShowReminderModel: the base class sets the divider, then the model goes to the row view,
 * which must be a ShowReminderCellView or the cast throws ClassCastException.
 */
package com.sollavo.v2.viewholder;

import android.view.View;

import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.view.ShowReminderCellView;

public class ReminderViewHolder extends GenericViewHolder<ShowReminderModel> {

    public ReminderViewHolder(View itemView, GenericListAdapter.GenericListListener listener) {
        super(itemView, listener);
    }

    @Override
    public void onBindView(ShowReminderModel model, boolean hiddenDivider) {
        super.onBindView(model, hiddenDivider);
        ShowReminderCellView cellView = (ShowReminderCellView) itemView;
        cellView.configure(model);
    }
}
