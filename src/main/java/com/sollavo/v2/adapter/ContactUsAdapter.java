/*
 * Lists contact options as buttons, each showing an item's image and caption, and reports a tap to
 * the listener as that item's contact type. onBind stores the item's id as the row view's tag and
 * makes the holder the click handler. onClick reads the tag back and casts it, so each item's id
 * must be a GetInTouchModel.ContactType.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.v2.models.mvp.GetInTouchModel;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class ContactUsAdapter extends RecyclerView.Adapter<ContactUsAdapter.ContactViewHolder> {

    /**
     * The caller's list itself is kept, not a copy, so later changes to it change what
     * getItemCount and onBind see.
     */
    private ArrayList<GetInTouchModel.ContactUsItem> items;
    private ContactItemClickListener clickListener;
    Context context;

    public ContactUsAdapter(Context context, ArrayList<GetInTouchModel.ContactUsItem> items, ContactItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder contactViewHolder, int position) {
        contactViewHolder.onBind(position);
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflates with the adapter's stored context rather than the parent's, with attachToRoot
        // false as RecyclerView requires.
        LayoutInflater lInflater = LayoutInflater.from(context);
        return new ContactViewHolder(lInflater.inflate(R.layout.contact_us_button, viewGroup, false));

    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View view;
        private AppCompatImageView contactLogo;
        private AppCompatTextView contactTitle;

        ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            this.contactLogo = itemView.findViewById(R.id.contact_us_logo);
            this.contactTitle = itemView.findViewById(R.id.contact_us_title);
        }


        public void onBind(int position) {

            GetInTouchModel.ContactUsItem item = items.get(position);

            this.contactLogo.setImageResource(item.getImageSource());
            this.contactTitle.setText(item.getCaption());
            // The tag is rewritten on every bind, so a recycled row always reports the item it
            // shows now.
            view.setTag(item.getId());
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Casts the tag set in onBind; a tag of any other type would throw ClassCastException
            // here.
            clickListener.onItemClick((GetInTouchModel.ContactType) v.getTag());
        }
    }

    public interface ContactItemClickListener {
        public void onItemClick(GetInTouchModel.ContactType contactType);
    }


}
