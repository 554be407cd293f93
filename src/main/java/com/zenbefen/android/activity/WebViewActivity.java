/*
 * Shows one URL in a full-screen WebView, with the theme passed by style name through the
 * launching intent.
 */
package com.zenbefen.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web page, such as the help page, inside the app.
 */
public class WebViewActivity extends Activity {

    public static void start(Activity activity, String url, String themeName) {
        activity.startActivity(new Intent(activity, WebViewActivity.class)
                .putExtra("url", url)
                .putExtra("theme", themeName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String themeName = getIntent().getStringExtra("theme");
        // getIdentifier gives 0 when no style of that name exists, so an unknown or missing name
        // keeps the default theme.
        int themeId = themeName == null ? 0 : getResources().getIdentifier(themeName, "style", getPackageName());
        if (themeId != 0) {
            setTheme(themeId);
        }
        // setTheme is called before super.onCreate so that the chosen theme applies to the window
        // and views created afterwards.
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
