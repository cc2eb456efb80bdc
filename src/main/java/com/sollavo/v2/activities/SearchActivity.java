/*
 * Turns a search word into a BrowseActivity launch and then finishes itself. The word comes either
 * from an ACTION_SEARCH intent or from the toolbar SearchView. The page-to-open extra read in
 * onCreate is passed on to BrowseActivity unchanged.
 */
package com.sollavo.v2.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.sollavo.core.utils.LocaleUtils;
import com.bralevio.v2.rc.R;

public class SearchActivity extends TrackableActivity {

    String paramsForTabs;

    @Override
    protected RecyclerView getScrollView() {
        return null;
    }

    @Override
    protected boolean shouldInflateMenu() {
        return true;
    }

    private void doSearch(String searchWord) {
        // searchWord must not be null, because trim() is called on it. Each $ is doubled inside
        // the $-delimited query; " a$b " becomes "$FreeTextSearch$Text=a$$b$".
        String searchQuery = "$FreeTextSearch$Text=" + (searchWord.trim()).replaceAll("\\$", "\\$\\$") + "$";
        Intent intent = new Intent(SearchActivity.this, BrowseActivity.class);
        intent.putExtra("genericID", searchQuery);
        intent.putExtra("main_browse_activity", false);
        intent.putExtra("search_activity", true);
        intent.putExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN", paramsForTabs);
        startActivity(intent);
        // Finishing drops this screen from the back stack, so back from the results skips it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Intent intent = getIntent();
        paramsForTabs = intent.getStringExtra("com.bralevio.TabsBaseActivity.PAGE_TO_OPEN");
        // Other intents do not search at once; the screen waits for input in the SearchView.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String searchWord = intent.getStringExtra(SearchManager.QUERY);
            doSearch(searchWord);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchMenuItem = menu.findItem(R.id.search_menu_item);

        MenuItem moreMenuItem = menu.findItem(R.id.moreMenuItem);
        moreMenuItem.setVisible(false);

        SearchView searchView = (SearchView) menu.findItem(R.id.search_menu_item).getActionView();
        // This binds the SearchView to the searchable configuration of this activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryRefinementEnabled(true);
        searchView.setIconifiedByDefault(true);

        // The action view is expanded at once, so the search field opens without a tap.
        searchMenuItem.expandActionView();
        searchView.setQueryHint(LocaleUtils.getInstance().getString(getResources().getString(R.string.search_hint)));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                doSearch(query);
                // Handled here, so the search view does not start a system search as well.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling.
                return false;
            }
        });

        return true;
    }
}
