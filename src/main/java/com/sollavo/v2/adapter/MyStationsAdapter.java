/*
 * Pages between a favourites list and a recent-stations list, each page a prebuilt RecyclerView
 * with its own BrowseListAdapterV2 sharing one click listener. The constructor reads both lists
 * from PreferenceSettings and adds a page for each non-empty one, favourites first. It then tells
 * itemsListener whether any page exists and reverses the pages in right-to-left locales.
 * instantiateItem and destroyItem only attach and detach these prebuilt views, so each page keeps
 * its list and adapter for as long as this adapter lives. getCorrectItem returns the index of the
 * page that was added first.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.decoration.SimpleDividerItemDecoration;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;

public class MyStationsAdapter extends PagerAdapter {


    int correctItem;
    ArrayList<Item> items = new ArrayList<>();
    BrowseListAdapterV2.OnClickListener listener;
    /**
     * Ends up holding the adapter of the last page built, which is the recent list's whenever that
     * list is non-empty.
     */
    BrowseListAdapterV2 adapter;
    Context context;

    public MyStationsAdapter(Context context, BrowseListAdapterV2.OnClickListener listener, listItemsListener itemsListener) {
        this.context = context;
        this.listener = listener;
        ArrayList recentList = new ArrayList<>(PreferenceSettings.getInstance().readRecentList());
        ArrayList favoritesList = new ArrayList<>(PreferenceSettings.getInstance().getStationsFromFavorites());

        if (favoritesList.size() > 0) {
            adapter = new BrowseListAdapterV2(context, favoritesList, listener);
            String title = LocaleUtils.getInstance().getString(R.string.menu_title_favorites);
            items.add(generateItem(adapter, title));
        }

        if (recentList.size() > 0) {
            adapter = new BrowseListAdapterV2(context, recentList, listener);
            String title = LocaleUtils.getInstance().getString(R.string.my_station_recent_page);
            items.add(generateItem(adapter, title));
        }

        // True when at least one list has entries, that is, when at least one page was added.
        itemsListener.onItemsChanged(!(recentList.size() == 0 && favoritesList.size() == 0));

        correctItem = 0;
        // Reversing makes right-to-left locales page in the opposite order, and correctItem is
        // moved so it still points at the page built first. For example, [favourites, recent]
        // becomes [recent, favourites] and correctItem becomes 1.
        if (LocaleUtils.getInstance().isRtlLocale()) {
            Collections.reverse(items);
            if (items.size() == 2)
                correctItem = 1;
        }


    }

    private Item generateItem(RecyclerView.Adapter adapter, String title) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each page is inflated with no parent because the ViewPager adds it later, in
        // instantiateItem.
        View pageView = inflater.inflate(R.layout.favorites_list, null, false);
        RecyclerView listView = pageView.findViewById(R.id.listView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new SimpleDividerItemDecoration(context));
        listView.setAdapter(adapter);

        return new Item(pageView, title, adapter);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    public int getCorrectItem() {
        return correctItem;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).title;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The same prebuilt view is added again each time, so destroyItem must have removed it
        // first, since an Android view can have only one parent.
        View view = items.get(position).view;
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == o;
    }

    private class Item {

        View view;
        String title;
        RecyclerView.Adapter adapter;

        Item(View view, String title, RecyclerView.Adapter adapter) {
            this.view = view;
            this.title = title;
            this.adapter = adapter;
        }
    }


    public interface listItemsListener {
        void onItemsChanged(boolean isVisible);
    }

}
