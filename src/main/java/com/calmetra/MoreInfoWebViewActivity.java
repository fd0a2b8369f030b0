/*
 * Shows a web page for one news, schedule or score item in a WebView, building its address from
 * the site URL held by MtsApp and the content type, id and sport passed in the launching intent's
 * extras.
 */
package com.calmetra;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calmetra.api.ContentType;

public class MoreInfoWebViewActivity extends Activity {
    private WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        wv = (WebView) findViewById(R.id.wvMoreInfo);
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);

        // Both extras default to -1 when absent, but getExtras() must not be null, so the activity
        // has to be started with an extras bundle.
        int contentType = getIntent().getExtras().getInt("content_type", -1);
        long contentId = getIntent().getExtras().getLong("content_id", -1);
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(MtsApp.getSiteURL());
        if (contentType == ContentType.NEWS.getIntValue()) {
            sb.append("/news/");
            sb.append(contentId);
            sb.append("/_/");
        } else if (contentType == ContentType.SCHEDULE.getIntValue()) {
            // Schedule and score build the same path; for sport hockey and id 7 it is /hockey/7/,
            // and a missing sport gives //7/.
            sb.append(String.format("/%s/", getIntent().getExtras().getString("sport", "")));
            sb.append(contentId);
            sb.append("/");
        } else if (contentType == ContentType.SCORE.getIntValue()) {
            sb.append(String.format("/%s/", getIntent().getExtras().getString("sport", "")));
            sb.append(contentId);
            sb.append("/");
        } else {
            finish();
        }
        wv.loadUrl(sb.toString());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
