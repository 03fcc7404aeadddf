package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnotro.kulhydrat.R;
import com.talnotro.kulhydrat.helpers.HeaderSetter;
import com.talnotro.kulhydrat.helpers.SharedPrefConstants;

public class VersionHistory extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_changes);

        webView = (WebView) findViewById(R.id.versionChanges_webView);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        new HeaderSetter().setHeaderTextWithoutImageIcon(this);

        SharedPreferences settings = getSharedPreferences(SharedPrefConstants.SHARED_PREF_KEY_HELPER, MODE_PRIVATE);
        // A null value means no history has been stored, and the WebView stays empty.
        String versionHistoryRaw = settings.getString(SharedPrefConstants.SHARED_PREF_KEY_VERSION_HISTORY_ENTRY, null);

        if (versionHistoryRaw != null) {
            // Loaded as it is, not as a data URL, so "#" and "%" in the text stay. The encoding
            // matches the default set above, so non-ASCII text renders correctly.
            webView.loadDataWithBaseURL(null, versionHistoryRaw, "text/html", "utf-8", null);
        }
    }
}
