/*
 * Builds one list, or two for favourites, each through setupList, which gives it an adapter for
 * the page's type and, outside the schedule, swipe-to-remove. Favourites and reminders are filled
 * at once from their managers. The schedule stays empty until RemindersManager calls
 * onScheduleLoaded, which reads the shows from SollavoDataStore and groups them by day. A swipe
 * passes the removed model to keep with false, and the snackbar's undo passes the restored one
 * with true. onDestroyView clears the schedule listener that setupCreatedView set.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.google.android.material.snackbar.Snackbar;
import com.sollavo.core.clients.FavoritesManager;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.FilterListModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.adapter.SwipeToDeleteCallback;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The page of the type its argument names, through GenericListAdapter: FAVORITES lists the liked
 * shows and songs (each kind where its param is on), REMINDERS the user's reminders, SCHEDULE the
 * current station's shows by day. A swipe removes a favourite or a reminder, with one step of undo;
 * a tap on a show plays it, or in the schedule sets the reminder of a show that has not started.
 */
public class GenericListFragment extends BaseFragment implements GenericListAdapter.GenericListListener, RemindersManager.Listener {

    /** The argument that names the page's type, by its key. */
    public static final String PAGE_TYPE_ARG = "page_type";

    /**
     * The main list, which getScrollView returns; it is null until setupCreatedView runs.
     */
    private RecyclerView list;
    /**
     * The main list's adapter. For favourites it holds the shows; the songs' adapter is kept only
     * by its own swipe callback.
     */
    private GenericListAdapter adapter;

    /**
     * The type is stored by its key and read back by getDrawerItemType. The source is read by
     * getPageSourceValue.
     */
    public static GenericListFragment newInstance(PageModel.Type type, String source) {
        GenericListFragment fragment = new GenericListFragment();
        Bundle args = new Bundle();
        args.putString(PAGE_TYPE_ARG, type.getKey());
        args.putString(SOURCE_ARG, source);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        // requireArguments throws when the fragment has no arguments, so this page must be made
        // through newInstance.
        return PageModel.Type.fromKey(requireArguments().getString(PAGE_TYPE_ARG));
    }

    @Override
    public RecyclerView getScrollView() {
        return list;
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.generic_list_fragment, parent, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        list = view.findViewById(R.id.list);
        // 0 is the favourites type of the main list; the songs list passes FAVORITE_TYPE_SONG
        // instead.
        adapter = setupList(list, 0);
        switch (getDrawerItemType()) {
            case FAVORITES:
                // With no client features, neither favourites list is filled and the main list
                // stays empty.
                ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
                if (features != null && features.isFavoriteShowsEnabled()) {
                    adapter.setItems(new ArrayList<Model>(FavoritesManager.getInstance().getLikedShows()));
                }
                if (features != null && features.isFavoriteSongsEnabled()) {
                    RecyclerView songs = view.findViewById(R.id.second_list);
                    // The songs list is made visible only here; in any other case it keeps its
                    // visibility from the layout.
                    songs.setVisibility(View.VISIBLE);
                    setupList(songs, GenericListAdapter.FAVORITE_TYPE_SONG).setItems(new ArrayList<Model>(FavoritesManager.getInstance().getLikedSongs()));
                }
                break;
            case REMINDERS:
                adapter.setItems(new ArrayList<Model>(RemindersManager.getInstance().getReminders()));
                break;
            case SCHEDULE:
                // No items are set here; they arrive through onScheduleLoaded or
                // onScheduleLoadFailed.
                RemindersManager.getInstance().setOnScheduleReadyListener(this);
                break;
        }
    }

    /** The list's adapter of the page's type; a swipe removes a row where there is something to undo. */
    private GenericListAdapter setupList(RecyclerView view, int favoritesType) {
        GenericListAdapter listAdapter = new GenericListAdapter(requireContext(), getDrawerItemType(), this);
        listAdapter.setFavoritesAdapterType(favoritesType);
        view.setLayoutManager(new LinearLayoutManager(requireContext()));
        view.setAdapter(listAdapter);
        // Schedule rows cannot be swiped away; a tap sets a reminder instead.
        if (getDrawerItemType() != PageModel.Type.SCHEDULE) {
            new ItemTouchHelper(new SwipeToDeleteCallback(requireContext(), position -> {
                // The swipe can report NO_POSITION when the row is no longer bound, and nothing is
                // removed then.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // removeItemAtPosition hands back the removed model, which is unliked or has its
                // reminder removed.
                keep(listAdapter.removeItemAtPosition(position), false);
                // Undo brings back only the last removed item from undoRemove and keeps it again.
                Snackbar.make(view, LocaleUtils.getInstance().getString(R.string.list_item_removed), Snackbar.LENGTH_LONG)
                        .setAction(LocaleUtils.getInstance().getString(R.string.list_undo), v -> keep(listAdapter.undoRemove(), true))
                        .show();
            })).attachToRecyclerView(view);
        }
        return listAdapter;
    }

    /** Likes or unlikes a favourite; sets or removes a reminder and its alarm. */
    private void keep(Model model, boolean kept) {
        // A reminder acts on the show it wraps. Any other kind of model, such as a day header, is
        // ignored.
        if (model instanceof ShowReminderModel) {
            ShowModel show = ((ShowReminderModel) model).getShow();
            if (kept) {
                // Passes false, whereas a tap in the schedule passes true.
                RemindersManager.getInstance().scheduleReminder(show, false);
            } else {
                RemindersManager.getInstance().removeReminders(show);
            }
        } else if (model instanceof ShowModel) {
            if (kept) {
                FavoritesManager.getInstance().like((ShowModel) model);
            } else {
                FavoritesManager.getInstance().unlike((ShowModel) model);
            }
        } else if (model instanceof SongModel) {
            if (kept) {
                FavoritesManager.getInstance().like((SongModel) model);
            } else {
                FavoritesManager.getInstance().unlike((SongModel) model);
            }
        }
    }

    /** The schedule's shows, each day under a header with its date. */
    @Override
    public void onScheduleLoaded() {
        // For shows on Monday 9:00, Monday 12:00 and Tuesday 8:00, items become: Monday header,
        // show, show, Tuesday header, show, five rows in all.
        ShowsModel shows = SollavoDataStore.getInstance().getShows(false, "null");
        ArrayList<Model> items = new ArrayList<>();
        String day = null;
        for (ShowModel show : shows != null ? shows.getAllShows() : new ArrayList<ShowModel>()) {
            String showDay = formatDay(show.getStartTime());
            // A show whose start time cannot be formatted gets no header and stays under the
            // previous day's header.
            if (showDay != null && !showDay.equals(day)) {
                day = showDay;
                items.add(new FilterListModel(day, null));
            }
            items.add(show);
        }
        // Clears an error left from an earlier failed load before the list is filled.
        hideErrorContainer();
        adapter.setItems(items);
    }

    @Override
    public void onScheduleLoadFailed() {
        // The list keeps whatever it showed before; only the error container appears, and its
        // retry calls retryMainModelRequest.
        showErrorMessage(getString(R.string.connection_error_message));
    }

    /**
     * Returns null instead of throwing when the start time cannot be parsed or formatted.
     */
    private String formatDay(String iso) {
        try {
            Calendar start = DateHelper.calendar(iso);
            return DateUtils.formatDateTime(getContext(), start.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        // Only the schedule set the listener, so only the schedule clears it, before the view goes
        // away.
        if (getDrawerItemType() == PageModel.Type.SCHEDULE) {
            RemindersManager.getInstance().setOnScheduleReadyListener(null);
        }
        super.onDestroyView();
    }

    @Override
    protected void retryMainModelRequest() {
        // Same call as onScheduleLoaded makes, but with force on, so a fresh fetch is asked for;
        // its result is not used here.
        SollavoDataStore.getInstance().getShows(true, "null");
    }

    @Override
    public void onItemClick(Model model, int index) {
        // Taps that carry no view take the same path, with a null view.
        onItemClick(model, null, index);
    }

    @Override
    public void onItemClick(Model model, View topText, int index) {
        // Day headers, songs and reminders do nothing on a tap.
        if (!(model instanceof ShowModel)) {
            return;
        }
        ShowModel show = (ShowModel) model;
        if (getDrawerItemType() == PageModel.Type.SCHEDULE) {
            // a show that has started gets no reminder
            RemindersManager.getInstance().scheduleReminder(show, true);
            return;
        }
        // Outside the schedule, the tapped show opens in the expanded player, which plays it at
        // once.
        startActivity(new Intent(requireContext(), ExpandedPlayerActivity.class)
                .putExtra(ExpandedPlayerActivity.AUTOPLAY, true)
                .putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, show));
    }

    /**
     * This page takes its data from the managers' callbacks, so data-store notifications, refresh,
     * search and results go unused.
     */
    @Override
    public void notifiedModelFetched(String notificationName, Object model) {
    }

    @Override
    public void notifiedModelFetchFailed(String notificationName, Throwable error) {
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean isOnAir) {
    }

    @Override
    public void searchProcessing(String query) {
    }

    @Override
    public void setParentSearchView(SearchView searchView) {
    }

    @Override
    public void setPodcastsResult(String tag) {
    }

    @Override
    public void showToast(String text) {
    }
}
