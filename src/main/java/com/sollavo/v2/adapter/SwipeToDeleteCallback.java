/*
 * Lets list rows be swiped in one direction to ask for deletion, drawing an accent-coloured strip
 * with a delete icon in the area the row uncovers. The swipe direction follows the locale: left in
 * right-to-left locales and right otherwise, with dragging turned off. When a swipe completes,
 * onSwiped passes the row's adapter position to the SwipeListener, which is left to change the
 * data. setSwipeEnabled turns swiping on or off as a whole.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private SwipeListener listener;
    private final ColorDrawable background;
    private Drawable deleteIcon;
    private boolean isSwipeEnabled = true;

    public SwipeToDeleteCallback(Context context, SwipeListener listener) {
        super(0, LocaleUtils.getInstance().isRtlLocale() ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT);
        this.listener = listener;
        background = new ColorDrawable(context.getResources().getColor(R.color.accent));
        deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return isSwipeEnabled;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // The base call applies the swipe offset to the row; the strip and icon drawn afterwards
        // fill the space it leaves.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        // Fixed at 20 px regardless of screen density.
        int backgroundCornerOffset = 20; //extra background width beyond the swiped distance

        // Centres the icon vertically and uses the same gap as its side margin. For example, a 120
        // px row with a 48 px icon gives a margin of 36, so the icon spans top+36 to top+84.
        int iconMargin = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + iconMargin;
        int iconBottom = iconTop + deleteIcon.getIntrinsicHeight();

        if (dX > 0) { //swiping to right
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = iconLeft + deleteIcon.getIntrinsicWidth();

            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // The strip grows with the swipe plus 20 px, so dX 100 gives a strip 120 px wide from
            // the row's left edge, while the icon stays put near that edge.
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + backgroundCornerOffset, itemView.getBottom());
        } else if (dX < 0) { //swiping to left
            int iconLeft = itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // Mirror of the right-swipe case: dX -100 gives a strip from right-120 to the right
            // edge.
            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else { //view not swiped
            // With no offset the strip collapses to an empty rectangle, so none of it shows.
            background.setBounds(0, 0, 0, 0);
        }

        background.draw(c);
        deleteIcon.draw(c);
    }


    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Reports the holder's current adapter position, which can be RecyclerView.NO_POSITION if
        // the data changed while the swipe was in progress.
        listener.onDeleteItem(viewHolder.getAdapterPosition());
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        // ItemTouchHelper reads this through isItemViewSwipeEnabled, so the change applies to the
        // next swipe.
        isSwipeEnabled = swipeEnabled;
    }


    public interface SwipeListener {
        void onDeleteItem(int position);
    }
}
