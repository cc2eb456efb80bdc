/*
 * Shows at most the first ten entries of a list of station models, each bound by StationHolder,
 * which is given the GenericListListener for clicks. The constructor copies the list, so later
 * changes to the caller's list do not reach this adapter.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.models.Model;
import com.sollavo.v2.viewholder.StationHolder;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class ExpandedStationAdapter extends RecyclerView.Adapter {

    public List<Model> stationsModels;
    private GenericListAdapter.GenericListListener clickListener;
    Context context;

    public ExpandedStationAdapter(Context context, List<Model> stations, GenericListAdapter.GenericListListener clickListener) {
        this.stationsModels = new ArrayList<>(stations);
        this.clickListener = clickListener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Caps the row count at 10: 7 stations give 7 rows, while 11 or more give 10, and later
        // entries are never bound.
        return (stationsModels.size() < 11) ? stationsModels.size() : 10;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        StationHolder holder = (StationHolder) viewHolder;
        Model model = stationsModels.get(position);
        // Passes true only for the last shown row, for example position 9 of a capped list.
        holder.onBindView(model, position == getItemCount() - 1);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater lInflater = LayoutInflater.from(viewGroup.getContext());
        // Inflated with no parent, so the layout_ params on the item's root in XML are not
        // applied.
        View v = lInflater.inflate(R.layout.browse_scroll_item, null, false);
        return new StationHolder(v, clickListener);
    }


}
