/*
 * Hosts a RecentShowsFragment under the toolbar and connects the toolbar's search field to it.
 * onCreate reuses the fragment restored by the fragment manager, or adds a new one. Scroll and
 * floating-page queries are delegated to the fragment. The options menu hides the "more" item,
 * configures the search view and sends both typed and submitted queries to the fragment's
 * searchProcessing. The player and model callbacks required by the base class are left empty.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.fragments.RecentShowsFragment;
import com.bralevio.v2.rc.R;

public class RecentShowsActivity extends PlayerBaseActivity {

  RecentShowsFragment recentShowsFragment;
  SearchView searchView;
  private MenuItem tabSearchItem;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_recent_shows);
    // A recreated activity keeps the fragment the fragment manager restored.
    recentShowsFragment = (RecentShowsFragment) getSupportFragmentManager().findFragmentById(R.id.recent_shows_fragment);
    if (recentShowsFragment == null) {
      recentShowsFragment = new RecentShowsFragment();
      getSupportFragmentManager().beginTransaction()
          .add(R.id.recent_shows_fragment,recentShowsFragment).commitAllowingStateLoss();
    }

  }

  @Override protected RecyclerView getScrollView() {
    // Relies on onCreate having assigned the fragment before the base class asks for the scroll
    // view.
    return recentShowsFragment.getScrollView();
  }

  @Override protected int getNavigationResId() {
    return 0;
  }

  @Override protected boolean isFloatingPage() {
    return recentShowsFragment != null && recentShowsFragment.isFloatingPage();
  }

  @Override protected void notifiedModelFetched(String name, Object model) {

  }

  @Override protected void notifiedModelFetchFailed(String name, Throwable error) {

  }

  @Override protected void refreshPage(ShowModel showModel, SongModel songModel, boolean isOnAir) {

  }

  @Override protected void onPlaybackStateChanged(PlaybackService.PlaybackState state) {

  }

  @Override
  protected void retryMainModelRequest() {

  }

  @Override protected void onContentViewSet() {
    super.onContentViewSet();
    setToolbarTitle(getToolbarTitle());
  }

  protected String getToolbarTitle() {
    String title;
    try {
      // Any null along this chain, such as missing client features or no recent-shows page for
      // this source, throws and is caught below, giving an empty title.
      title = SollavoDataStore.getInstance().getClientFeatures()
          .getPageModel(PageModel.Type.RECENTSHOWS,getPageSourceValue()).getTitle(this);
    } catch (NullPointerException e) {
      Logger.logE("DrawerBaseActivity: getToolbarTitle - null pointer exception");
      title = "";
    }
    return title;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // This class's override returns true, so the early return only applies to a subclass that
    // overrides shouldInflateMenu.
    if (!shouldInflateMenu()) {
      return true;
    }

    MenuItem moreMenuItem = menu.findItem(R.id.moreMenuItem);

    moreMenuItem.setVisible(false);

    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

    tabSearchItem = menu.findItem(R.id.search_menu_item);

    searchView = (SearchView) tabSearchItem.getActionView();
    // The fragment keeps a reference to the same search view that feeds it queries.
    recentShowsFragment.setParentSearchView(searchView);
    SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
    // The searchable info is null when the activity is not declared searchable, and the search
    // then only filters through the listener below.
    if (searchableInfo != null) {
      searchView.setSearchableInfo(searchableInfo);
    }

    searchView.setIconifiedByDefault(false);

    String queryHint;
    queryHint = getResources().getString(R.string.search_hint);
    queryHint = LocaleUtils.getInstance().getString(queryHint);

    searchView.setQueryHint(queryHint);

    // In right-to-left locales the search text is aligned to the right.
    if (LocaleUtils.getInstance().isRtlLocale()) {
      searchView.setGravity(Gravity.RIGHT);
    }

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override public boolean onQueryTextSubmit(String query) {
        // Submitting and typing both run the same filtering, so results update while the user
        // types. Returning false leaves SearchView's default handling in place.
        recentShowsFragment.searchProcessing(query);
        return false;
      }

      @Override public boolean onQueryTextChange(String newText) {
        recentShowsFragment.searchProcessing(newText);
        return false;
      }
    });
    return true;
  }

  @Override protected boolean shouldInflateMenu() {
    return true;
  }
}
