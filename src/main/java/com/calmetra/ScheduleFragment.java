/*
 * Shows one schedule event by building an HTML page in a WebView that loads the site's widget
 * scripts for that event id. The id and a translate flag come from the arguments that newInstance
 * sets and onCreate reads. When translate is set, TranslateEntryIdTask first asks the server to
 * map the entry id to a portal event id, stores that id in mScheduleId and then calls createView;
 * otherwise onCreateView calls createView directly. The progress bar in mView is shared: the
 * translate task and MyWebViewClient each show and hide it around their work, and
 * MyWebChromeClient copies page console messages to the log.
 */
package com.calmetra;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.calmetra.api.MtsApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleFragment extends Fragment
{
    private static final String TAG = "==ScheduleFragment==";
    /**
     * Ends in '?' so the query string can be appended directly in doInBackground.
     */
    private static final String MTS_SCHEDULE_TRANSLATE_PATH = "portal/event/translate/?";

    /**
     * Values go into the arguments bundle, which survives re-creation of the fragment and is read
     * back in onCreate.
     */
    public static ScheduleFragment newInstance(long scheduleId, boolean translate)
    {
        ScheduleFragment frag = new ScheduleFragment();

        Bundle fragBundle = new Bundle();
        fragBundle.putLong("scheduleId", scheduleId);
        fragBundle.putBoolean("translate", translate);
        frag.setArguments(fragBundle);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mScheduleId = getArguments().getLong("scheduleId");
        mTranslate = getArguments().getBoolean("translate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.schedule_fragment, container, false);

        mProgressBar = (ProgressBar)mView.findViewById(R.id.pbProgressBar);

        // When translating, the page is built only after the task finishes, so the returned view
        // shows only the progress bar until then.
        if (mTranslate == true)
        {
            new TranslateEntryIdTask(mScheduleId).execute();
        }
        else
        {
            createView();
        }

        return mView;
    }

    /**
     * Builds and loads the widget page for the current mScheduleId, which must already hold the
     * final event id when this runs.
     */
    private void createView()
    {
        WebView webView = (WebView)mView.findViewById(R.id.wScheduleFragment);

        String mediaURL = MtsApp.getMediaURLFormatted();
        // Logs the same widget script URL that is written into the page below.
        Log.d(TAG, mediaURL + "js/widgets/main.js?weburi=" + MtsApp.getSiteURLFormatted() + "&portalid=" + MtsApp.getPortalId() + "&mediauri=" + MtsApp.getMediaURLFormatted());

        String html = "";
        html += "<!DOCTYPE html>";
        html += "<html>";
        html += "\t<head>";
        html += "\t\t<script type='text/javascript' src='" + MtsApp.getMediaURLFormatted() + "js/jquery.js'></script>";
        html += "\t\t<script type='text/javascript' src='" + MtsApp.getMediaURLFormatted() + "js/widgets/main.js?weburi=" + MtsApp.getSiteURLFormatted() + "&portalid=" + MtsApp.getPortalId() + "&mediauri=" + MtsApp.getMediaURLFormatted() + "'></script>";
        html += "\t\t<script type='text/javascript'>";
        // The handler runs once, when the widget script fires 'widgetsloaded', and makes every
        // link except map links return false, so clicks on them no longer navigate.
        html += "\t\t\t_MTS_JQUERY(document).one('widgetsloaded', function ()";
        html += "\t\t\t{";
        html += "\t\t\t\tvar anchors = document.getElementsByTagName(\"a\");";
        html += "\t\t\t\tfor (var i = 0; i < anchors.length; i++)";
        html += "\t\t\t\t{";
        html += "\t\t\t\t\tif ($(anchors[i]).attr('href').indexOf('maps.google.com') >= 0)";
        html += "\t\t\t\t\t\tcontinue;";
        html += "\t\t\t\t\tanchors[i].onclick = function() { return false ; };";
        html += "\t\t\t\t}";
        html += "\t\t\t});";
        html += "\t\t</script>";
        html += "\t</head>";
        html += "\t<body>";
        html += "\t\t<style type='text/css'>";
        // Hides the tab buttons and the report button and moves .hlOpen down 40px, matching the
        // 40px spacer div below.
        html += "\t\t\tdiv.topTabsBtnCtr { display: none; }";
        html += "\t\t\t#reportButton { display: none; }";
        html += "\t\t\t.hlOpen { top: 40px; }";
        html += "\t\t</style>";
        html += "\t\t<div style='height:40px'>&nbsp;</div>";
        html += "\t\t<div class='event_content_widget'>";
        // The event id is placed as a hidden input; mScheduleId is a long, so it is written out as
        // plain digits.
        html += "\t\t\t<input type='hidden' name='id' value='" + mScheduleId + "' />";
        html += "\t\t\t<input type='hidden' name='disGMapApi' value='true' />";
        html += "\t\t</div>";
        html += "\t</body>";
        html += "</html>";

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        // Without JavaScript neither the widget scripts nor the link handler would run.
        webView.getSettings().setJavaScriptEnabled(true);

        // These two settings were added in API 16, so they are applied only on that level and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // A fixed user agent is sent with the page's script requests whatever the device actually
        // is.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");

        webView.requestFocus(View.FOCUS_DOWN);
        // On press and release the WebView takes focus if it lacks it; returning false still lets
        // the WebView handle the touch itself, so scrolling and clicks keep working.
        webView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                        {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // There is no base URL; every script is loaded from an absolute URL. The page goes in as
        // it is: loadData would read the '#' of the style rules as the start of a fragment.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Maps the entry id to a portal event id on a background thread, then rebuilds mScheduleId and
     * the page on the main thread.
     */
    private class TranslateEntryIdTask extends AsyncTask<Void, Void, Long>
    {
        private long mEntryId = -1;

        public TranslateEntryIdTask(long entryId)
        {
            mEntryId = entryId;
        }

        @Override
        protected void onPreExecute()
        {
            // Each phase checks isCancelled, so a cancelled task neither shows the bar nor builds
            // the page.
            if (isCancelled() == false)
            {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Long doInBackground(Void... params)
        {
            Long portalEventId = null;

            if (isCancelled() == false)
            {
                StringBuilder request = new StringBuilder(MTS_SCHEDULE_TRANSLATE_PATH);
                // With portal id 7 and schedule id 123 the request is
                // "portal/event/translate/?portal_id=7&entry_id=123".
                request.append(String.format("portal_id=%s&entry_id=%s", MtsApp.getPortalId(), mScheduleId));

                // A null response, a missing PortalEventId key or a JSON error all leave
                // portalEventId null.
                JSONObject response = MtsApi.downloadStreamAsJsonObject(request.toString());

                if (response != null)
                {
                    if (response.has("PortalEventId"))
                    {
                        try
                        {
                            portalEventId = response.getLong("PortalEventId");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return portalEventId;
        }

        @Override
        protected void onPostExecute(Long portalEventId)
        {
            if (isCancelled() == false)
            {
                // With a null id the progress bar stays visible and no page is built.
                if (portalEventId != null)
                {
                    mProgressBar.setVisibility(View.GONE);

                    // Overwriting mScheduleId makes createView write the translated id into the
                    // page.
                    mScheduleId = portalEventId;
                    createView();
                }
            }
        }
    }

    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Shows the bar for every page load, and onPageFinished hides it again.
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            mProgressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }
    }

    private class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm)
        {
            Log.d(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            // Returning true marks the console message as handled.
            return true;
        }
    }

    /**
     * Holds -1 until onCreate reads the argument, and is later replaced by the translated id when
     * translation succeeds.
     */
    private long mScheduleId = -1;
    private boolean mTranslate = false;
    private ProgressBar mProgressBar = null;
    private View mView = null;
}
