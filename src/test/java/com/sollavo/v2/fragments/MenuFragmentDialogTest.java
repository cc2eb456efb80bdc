/*
 * Shows MenuFragmentDialog over a pages menu and a main menu, both obtained from PopupMenu
 * instances, then reads its bottom list. Of the three pages, one is hidden and one has a title
 * starting with :: that the dialog shows as Favorites. The test taps a row and checks that the
 * listener gets that very MenuItem. It then hides pages one at a time through the dialog and
 * watches the main menu's More item.
 */
package com.sollavo.v2.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The page menu lists the visible pages of the attached menu, and a tap reaches the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentDialogTest {

    private static String title(RecyclerView list, int row) {
        // Row is a child index, so it counts shown rows only.
        return ((TextView) list.getChildAt(row).findViewById(R.id.menuItemTitle)).getText().toString();
    }

    @Test
    public void listsTheVisiblePagesAndReportsATap() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // PopupMenu serves only to obtain a Menu to fill.
        Menu pages = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        pages.add(Menu.NONE, 1, 0, "Schedule");
        // Hidden, so it gets no row.
        pages.add(Menu.NONE, 2, 1, "Podcasts").setVisible(false);
        pages.add(Menu.NONE, 3, 2, "::menu_title_favorites");
        Menu main = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        MenuItem more = main.add(Menu.NONE, R.id.moreMenuItem, 0, "More");
        List<MenuItem> selected = new ArrayList<>();

        MenuFragmentDialog menu = new MenuFragmentDialog();
        menu.attachMenu(pages);
        menu.attachMainMenu(main);
        menu.attachListener(selected::add);
        // Shown through the activity's fragment manager; idling the looper runs the transaction
        // and lays out the list.
        menu.show(activity.getSupportFragmentManager(), "menu");
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = menu.requireView().findViewById(R.id.bottomMenuList);
        assertEquals(2, list.getChildCount());
        assertEquals("Schedule", title(list, 0));
        assertEquals("Favorites", title(list, 1));
        // Tapping row 1 must hand the listener the very item with ID 3.
        list.getChildAt(1).performClick();
        assertEquals(1, selected.size());
        assertSame(pages.findItem(3), selected.get(0));

        // With page 1 hidden, page 3 is still visible and More stays shown; hiding page 3 as well
        // leaves no visible page, and More is hidden.
        menu.setMenuItemVisibility(1, false);
        assertTrue(more.isVisible());
        menu.setMenuItemVisibility(3, false);
        assertFalse(more.isVisible());
    }
}
