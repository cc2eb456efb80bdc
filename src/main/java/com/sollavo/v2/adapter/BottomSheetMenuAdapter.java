/*
 * Shows a list of Android MenuItem entries as RecyclerView rows, each with an icon and a title
 * looked up through LocaleUtils, and reports the MenuItem of a tapped row to a BottomMenuListener.
 * The items are copied once into the adapter's own list at construction. Binding stores the row's
 * MenuItem as the view's tag, and the click handler installed once per holder reads that tag back
 * at tap time. A recycled row therefore reports whatever item it was last bound to.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class BottomSheetMenuAdapter extends RecyclerView.Adapter<BottomSheetMenuAdapter.MenuItemViewHolder> {

    /**
     * Private copy of the constructor's items; later changes to the caller's list are not
     * reflected here.
     */
    private ArrayList<MenuItem> menuList;
    private BottomMenuListener clickListener;

    private LayoutInflater itemInflater;

    /**
     * items must not be null, since addAll on null throws; clickListener may be null, in which
     * case taps are ignored.
     */
    public BottomSheetMenuAdapter(Context context, ArrayList<MenuItem> items, BottomMenuListener clickListener) {
        this.clickListener = clickListener;
        menuList = new ArrayList<>();
        menuList.addAll(items);
        itemInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return menuList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MenuItemViewHolder viewHolder, int position) {
        viewHolder.onBindView(menuList.get(position));
    }

    @NonNull
    @Override
    public MenuItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = itemInflater.inflate(R.layout.bottom_menu_item_layout, viewGroup, false);
        return new MenuItemViewHolder(itemView);
    }

    class MenuItemViewHolder extends RecyclerView.ViewHolder {

        View itemView;

        MenuItemViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.itemView.setOnClickListener(view -> {
                if (clickListener != null) {
                    clickListener.bottomOptionItemSelected((MenuItem) view.getTag());
                }
            });
        }

        void onBindView(MenuItem item) {
            ((TextView) itemView.findViewById(R.id.menuItemTitle)).setText(LocaleUtils.getInstance().getString(item.getTitle()));
            ((ImageView) itemView.findViewById(R.id.menuItemIcon)).setImageDrawable(item.getIcon());
            itemView.setTag(item);
        }
    }

    public interface BottomMenuListener {
        void bottomOptionItemSelected(MenuItem menuItem);
    }
}
