/*
 * Checks the contact rows GetInTouchActivity offers for a show. Each test builds a show from JSON
 * holding a getInTouch object, launches the activity through its getIntent factory, lays the
 * contact list out by hand and reads the rows it binds. Rows are compared by position, so the
 * expected order is sms, phone, twitter, email.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.ShowModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetInTouchActivityTest {

    /**
     * The show JSON carries only a name and the getInTouch object; setup() takes the activity
     * through create, start and resume, so its list is bound before any row is read.
     */
    private GetInTouchActivity open(JSONObject getInTouch) throws Exception {
        ShowModel show = new ShowModel(new JSONObject().put("name", "Morning Harbour").put("getInTouch", getInTouch));
        Context context = ApplicationProvider.getApplicationContext();
        return Robolectric.buildActivity(GetInTouchActivity.class, GetInTouchActivity.getIntent(context, show)).setup().get();
    }

    /**
     * A RecyclerView creates child views only during layout, so the list is measured and laid out
     * at 1080 by 2000 px here; getChildCount then counts only the rows that fit in that area.
     */
    private static List<View> rows(GetInTouchActivity activity) {
        RecyclerView list = activity.findViewById(R.id.contact_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.contact_us_title)).getText().toString();
    }

    @Test
    public void eachContactOpensItsIntent() throws Exception {
        // Telephony is declared present so the phone row is offered; the next test leaves it unset
        // and gets no phone row.
        shadowOf(ApplicationProvider.<Context>getApplicationContext().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        GetInTouchActivity activity = open(new JSONObject().put("sms", "+15550100").put("phone", "+15550101")
                .put("twitter", "harbourfm").put("email", "studio@harbour.example"));
        List<View> rows = rows(activity);
        assertEquals(4, rows.size());
        // The + and @ are expected percent-encoded, as %2B and %40, in the toString of each
        // started intent's data Uri.
        String[] expected = {"smsto:%2B15550100", "tel:%2B15550101", "https://twitter.com/harbourfm", "mailto:studio%40harbour.example"};
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent its own click started; the row's title is the assertion message,
            // naming the row that failed.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(title(rows.get(i)), expected[i], started.getData().toString());
        }
    }

    @Test
    public void onlyTheDetailsTheShowHasAreOffered() throws Exception {
        GetInTouchActivity activity = open(new JSONObject().put("phone", "+15550101").put("email", "studio@harbour.example"));
        List<View> rows = rows(activity);
        // no telephony on this device: no call; no twitter handle: no tweet
        assertEquals(1, rows.size());
        assertEquals("E-mail us", title(rows.get(0)));
    }
}
