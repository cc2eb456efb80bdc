package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralevio.v2.rc.R;

/**
 * A web page inside the app: a tile's or a post's link, or a show's external stream page.
 */
public class WebActivity extends AppCompatActivity {

    public static final String WEB_URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    public static final String WEB_TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
    public static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";
    public static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
    public static final String WEB_SUMMARY_KEY = "com.sollavo.kiss.WebActivity.WEB_SUMMARY_KEY";

    /**
     * @param title        the toolbar's title; null shows the page's own title
     * @param showMenu     the toolbar offers its navigation button, which closes the page
     * @param allowLandscape the page may turn to landscape
     * @param showSummary  the toolbar shows the URL under the title
     */
    public static Intent getWebActivityIntent(Context context, String url, String title, boolean showMenu,
                                              boolean allowLandscape, boolean showSummary) {
        return new Intent(context, WebActivity.class)
                .putExtra(WEB_URL_KEY, url)
                .putExtra(WEB_TITLE_KEY, title)
                .putExtra(SHOW_MENU_BUTTON_KEY, showMenu)
                .putExtra(ALLOW_LANDSCAPE_KEY, allowLandscape)
                .putExtra(WEB_SUMMARY_KEY, showSummary);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Intent intent = getIntent();
        if (!intent.getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(intent.getBooleanExtra(SHOW_MENU_BUTTON_KEY, false));
        String url = intent.getStringExtra(WEB_URL_KEY);
        String title = intent.getStringExtra(WEB_TITLE_KEY);
        getSupportActionBar().setTitle(title);
        if (intent.getBooleanExtra(WEB_SUMMARY_KEY, false)) {
            toolbar.setSubtitle(url);
        }
        WebView webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loaded) {
                if (title == null) {
                    toolbar.setTitle(view.getTitle());
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
