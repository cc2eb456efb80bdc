/*
 * Lists one show's ways to get in touch and hands each tap to the app that does it. The show
 * travels in the intent built by the static getIntent. GetInTouchPresenter reads that intent
 * through its model and answers through GetInTouchListener. onConfigured asks for the adapter and
 * the ad, adapterConfigured puts the adapter on the list, and failedToConfigure closes the page.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.GetInTouchModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.sollavo.v2.presenters.GetInTouchPresenter;

/**
 * How to reach a show: text, call, tweet or e-mail, as its details allow; each opens the app
 * that does it.
 */
public class GetInTouchActivity extends TrackableActivity implements GetInTouchPresenter.GetInTouchListener {

    /**
     * This key and value mark the extras as carrying a show. The show itself goes under the
     * literal "SHOW_MODEL_KEY", which onContentViewSet reads back.
     */
    private static final String MODEL_TYPE_KEY = "PARCELABLE_SHOW_KEY";
    private static final int SHOW_MODEL_TYPE = 1;

    private RecyclerView contactList;
    private GetInTouchPresenter presenter;

    /** Opens the page for the show's contact details. */
    public static Intent getIntent(Context context, ShowModel show) {
        // Shares its name with Activity.getIntent(), but the no-argument getIntent() calls in this
        // class still return the intent that started the page.
        return new Intent(context, GetInTouchActivity.class)
                .putExtra(MODEL_TYPE_KEY, SHOW_MODEL_TYPE)
                .putExtra("SHOW_MODEL_KEY", show);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_in_touch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contactList = findViewById(R.id.contact_list);
        // The layout manager is set before the presenter starts, so the list can lay out as soon
        // as adapterConfigured gives it an adapter.
        contactList.setLayoutManager(new LinearLayoutManager(this));
        presenter = new GetInTouchPresenter(new com.sollavo.v2.models.mvp.GetInTouchModel(this, getIntent()), this);
        presenter.setupContactList();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        ShowModel show = getIntent().getParcelableExtra("SHOW_MODEL_KEY");
        // Without a show in the extras, the generic title is used.
        setToolbarTitle(show != null ? show.getName() : getString(R.string.get_in_touch_title));
    }

    @Override
    protected RecyclerView getScrollView() {
        return contactList;
    }

    @Override
    public void onConfigured() {
        presenter.setupAdapter();
        presenter.initAdAndRequest(findViewById(R.id.contact_ad_container));
    }

    @Override
    public void adapterConfigured(ContactUsAdapter adapter) {
        contactList.setAdapter(adapter);
    }

    @Override
    public void failedToConfigure() {
        finish();
    }

    @Override
    public void onTwitterClicked(GetInTouchModel getInTouchModel) {
        // The profile address is the site's root with the model's handle appended.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + getInTouchModel.getTwitter())));
    }

    @Override
    public void onCallClicked(GetInTouchModel getInTouchModel) {
        // ACTION_DIAL opens the dialler with the number filled in, and the user still places the
        // call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getInTouchModel.getPhone(), null)));
    }

    @Override
    public void onSmsClicked(GetInTouchModel getInTouchModel) {
        // ACTION_SENDTO with an smsto address, like the mailto one below, lets only messaging or
        // mail apps answer.
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", getInTouchModel.getSMS(), null)));
    }

    @Override
    public void onEmailClicked(GetInTouchModel getInTouchModel) {
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getInTouchModel.getEmail(), null)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
