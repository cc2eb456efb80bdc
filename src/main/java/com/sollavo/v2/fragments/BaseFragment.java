package com.sollavo.v2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * A page shown inside another screen: it builds its view through onViewCreate and
 * setupCreatedView, hears the data store through the notified* methods and owns the error
 * container (page_error) with its retry.
 */
public abstract class BaseFragment extends Fragment implements DataStore.ModelsListener {

    static final String TAG = "BaseFragment";

    /** The argument that names the source of the page's content. */
    public static final String SOURCE_ARG = "source";

    public abstract PageModel.Type getDrawerItemType();

    public abstract RecyclerView getScrollView();

    /** Asks again for what the page shows; the error container's retry calls it. */
    protected abstract void retryMainModelRequest();

    public abstract View onViewCreate(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState);

    public abstract void setupCreatedView(View view, Bundle savedInstanceState);

    public abstract void notifiedModelFetched(String notificationName, Object model);

    public abstract void notifiedModelFetchFailed(String notificationName, Throwable error);

    public abstract void refreshPage(ShowModel show, SongModel song, boolean isOnAir);

    /** Narrows what the page shows to the query; an empty query shows everything. */
    public abstract void searchProcessing(String query);

    public abstract void setParentSearchView(SearchView searchView);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return onViewCreate(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View retry = view.findViewById(R.id.error_retry_button);
        if (retry != null) {
            retry.setOnClickListener(v -> {
                hideErrorContainer();
                retryMainModelRequest();
            });
        }
        setupCreatedView(view, savedInstanceState);
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        if (isAdded()) {
            notifiedModelFetched(notificationName, model);
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        if (isAdded()) {
            notifiedModelFetchFailed(notificationName, error);
        }
    }

    /** The host activity, or null while the page is not attached. */
    public Activity getLifecycleActivity() {
        return getActivity();
    }

    /** The page of this type in the client features, or null. */
    protected PageModel getPageModel() {
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        return features != null ? features.getPageModel(getDrawerItemType()) : null;
    }

    /** The source argument, else the source of the page in the client features. */
    protected String getPageSourceValue() {
        String source = getArguments() != null ? getArguments().getString(SOURCE_ARG) : null;
        if (source == null && getPageModel() != null) {
            source = getPageModel().getSource();
        }
        return source;
    }

    /** True for a page that shows a floating ad, as its page in the client features says. */
    public boolean isFloatingPage() {
        return getPageModel() != null && getPageModel().isFloatingAd();
    }

    protected void showErrorMessage(String message) {
        View container = getView() != null ? getView().findViewById(R.id.error_container) : null;
        if (container != null) {
            ((TextView) container.findViewById(R.id.error_message)).setText(message);
            container.setVisibility(View.VISIBLE);
        }
    }

    protected void hideErrorContainer() {
        View container = getView() != null ? getView().findViewById(R.id.error_container) : null;
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
