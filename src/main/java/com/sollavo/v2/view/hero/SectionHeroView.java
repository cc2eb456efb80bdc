/*
 * Shows the home hero as a horizontal, page-snapping RecyclerView of HeroItem slides, inside the
 * layout that RootHeroView inflates and alternates with its ad. findViews runs from the base
 * constructor and sets up the list and its adapter. setHeroes swaps the adapter's list, and each
 * holder binds one item and passes taps on to the listener with that item and its adapter
 * position.
 */
package com.sollavo.v2.view.hero;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.section.HeroItem;

import java.util.Collections;
import java.util.List;

/**
 * The home hero as a row of slides, one HeroItem a page (image, title, subtitle), scrolled
 * sideways and snapping to a page.
 */
public class SectionHeroView extends RootHeroView {

    /** Hears a tap on a slide. */
    public interface OnHeroClickListener {
        void onHeroClick(HeroItem hero, int index);
    }

    /**
     * These fields are assigned in findViews, which runs inside the super constructor. They must
     * keep no initializer: an initializer would run afterwards and overwrite them.
     */
    private RecyclerView heroList;
    private HeroesAdapter heroesAdapter;
    private OnHeroClickListener heroClickListener;

    public SectionHeroView(Context context) {
        this(context, null);
    }

    public SectionHeroView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int layoutID() {
        return R.layout.view_hero_section;
    }

    @Override
    public void findViews(Context context) {
        heroList = findViewById(R.id.hero_section_list);
        heroList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The snap helper settles every drag or fling on a single slide, so the list scrolls page
        // by page.
        new PagerSnapHelper().attachToRecyclerView(heroList);
        heroesAdapter = new HeroesAdapter();
        heroList.setAdapter(heroesAdapter);
    }

    /** Shows these slides; the list is kept, so a change to it shows at the next call. */
    public void setHeroes(List<HeroItem> heroes) {
        // A null list is stored as an empty one, so getItemCount and binding never read null.
        heroesAdapter.heroes = heroes != null ? heroes : Collections.emptyList();
        heroesAdapter.notifyDataSetChanged();
    }

    public void setOnHeroClickListener(OnHeroClickListener listener) {
        heroClickListener = listener;
    }

    private class HeroesAdapter extends RecyclerView.Adapter<HeroHolder> {
        /**
         * Starts empty, so the list can lay out before setHeroes is first called.
         */
        List<HeroItem> heroes = Collections.emptyList();

        @NonNull
        @Override
        public HeroHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HeroHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hero_section, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull HeroHolder holder, int position) {
            holder.bind(heroes.get(position));
        }

        @Override
        public int getItemCount() {
            return heroes.size();
        }
    }

    private class HeroHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView image;
        private final TextView title;
        private final TextView subtitle;
        /**
         * The item from the last bind, which a tap on the row reports.
         */
        private HeroItem hero;

        HeroHolder(View view) {
            super(view);
            image = view.findViewById(R.id.hero_img);
            title = view.findViewById(R.id.hero_title);
            subtitle = view.findViewById(R.id.hero_subtitle);
            view.setOnClickListener(v -> {
                // A tap is dropped when the holder's adapter position is NO_POSITION, for example
                // after its item was removed and before the next layout.
                int index = getAdapterPosition();
                // The listener is read at tap time, so a listener set later also applies to rows
                // already created.
                if (heroClickListener != null && index != RecyclerView.NO_POSITION) {
                    heroClickListener.onHeroClick(hero, index);
                }
            });
        }

        void bind(HeroItem hero) {
            this.hero = hero;
            // An empty image address is passed as null; empty title or subtitle lines are hidden.
            image.setImageURI(TextUtils.isEmpty(hero.getUrl()) ? null : Uri.parse(hero.getUrl()));
            title.setText(hero.getTitle());
            title.setVisibility(TextUtils.isEmpty(hero.getTitle()) ? GONE : VISIBLE);
            subtitle.setText(hero.getSubtitle());
            subtitle.setVisibility(TextUtils.isEmpty(hero.getSubtitle()) ? GONE : VISIBLE);
        }
    }
}
