/*
 * Shows the visible items of an attached menu as a vertical list in a bottom sheet, and shows
 * `moreMenuItem` in a second, main menu only while that list has entries. Callers attach the menu,
 * the main menu and the listener before the view is created, because `onCreateView` takes a
 * snapshot of the visible items into a new adapter at that point. `setMenuItemVisibility` changes
 * an item in the attached menu and, when a main menu is attached, rebuilds the snapshot and
 * toggles `moreMenuItem`. It does not touch the adapter.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.BottomSheetMenuAdapter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class MenuFragmentDialog extends BottomSheetDialogFragment {
    /**
     * Source menu whose visible items fill the sheet. It is also the menu that `getMenuItemById`
     * and `setMenuItemVisibility` look up.
     */
    private Menu mMenu;
    /**
     * Menu that holds `moreMenuItem`. It is only read to show or hide that one item.
     */
    private Menu mainMenu;

    private BottomSheetMenuAdapter.BottomMenuListener listener;
    /**
     * Visible items of `mMenu`, rebuilt by `setupMenu`. It stays null if no menu has been
     * attached.
     */
    private ArrayList<MenuItem> menuItemsList;
    private BottomSheetMenuAdapter bottomMenuAdapter;

    /**
     * Rebuilds the visible-item list only when a main menu exists. It then hides `moreMenuItem`
     * when nothing is left, e.g. if every item is hidden the size is 0 and the item is hidden.
     */
    private void setMoreMenuVisibility() {
        if (mainMenu != null) {
            setupMenu();
            if (mainMenu.findItem(R.id.moreMenuItem) != null) {
                MenuItem moreMenu = mainMenu.findItem(R.id.moreMenuItem);
                moreMenu.setVisible(menuItemsList != null && menuItemsList.size() > 0);
            }
        }
    }

    private void setupAdapter() {
        setupMenu();
        if (getContext() != null) {
            // Without a context no adapter is built, so `setAdapter` later receives whatever
            // adapter was built before, or null.
            bottomMenuAdapter = new BottomSheetMenuAdapter(getContext(), menuItemsList, listener);
        }
    }

    private void setupMenu() {
        if (mMenu != null) {
            // A fresh list on each call, so a list already handed to the adapter is not changed by
            // later rebuilds.
            menuItemsList = new ArrayList<>();
            for (int i = 0; i < mMenu.size(); i++) {
                MenuItem menuItem = mMenu.getItem(i);
                // Hidden items are skipped, so the sheet and the `moreMenuItem` check only count
                // items that are currently visible.
                if (menuItem.isVisible()) {
                    menuItemsList.add(menuItem);
                }
            }
        }
    }

    private void setupRootView(View rootView) {
        RecyclerView recyclerView = rootView.findViewById(R.id.bottomMenuList);
        // The third argument is `reverseLayout`, so in an RTL locale the list is laid out from the
        // opposite end.
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, LocaleUtils.getInstance().isRtlLocale()));
        setupAdapter();
        recyclerView.setAdapter(bottomMenuAdapter);
    }

    public void attachListener(BottomSheetMenuAdapter.BottomMenuListener listener) {
        this.listener = listener;
    }

    public void attachMainMenu(Menu menu) {
        this.mainMenu = menu;
    }

    public void attachMenu(Menu mMenu) {
        this.mMenu = mMenu;
    }

    /**
     * Requires `attachMenu` to have been called first, since `mMenu` is dereferenced directly.
     */
    public MenuItem getMenuItemById(int id) {
        return mMenu.findItem(id);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_menu_bottom, container, false);
        setupRootView(rootView);
        return rootView;
    }

    /**
     * The id must exist in the attached menu, because `findItem`'s result is used without a check.
     */
    public void setMenuItemVisibility(int id, boolean flag) {
        MenuItem menuItem = mMenu.findItem(id);
        menuItem.setVisible(flag);
        setMoreMenuVisibility();
    }
}
