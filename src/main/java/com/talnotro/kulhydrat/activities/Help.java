/*
 * Shows a help page in a WebView, taking the page address and the title from the starting Intent's
 * "extra-url" and "extra-title" extras. A missing or empty title falls back to a generic
 * help-topic string, and without an address nothing is loaded.
 */
package com.talnotro.kulhydrat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;

import com.talnotro.kulhydrat.R;

public class Help extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    setContentView(R.layout.help);
	    this.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

	    String extra_url = this.getIntent().getStringExtra("extra-url");
	    String extra_title = this.getIntent().getStringExtra("extra-title");
	    if (extra_title == null || extra_title.isEmpty())
            extra_title = getString(R.string.dictionary_helptopic);
	    setTitle(extra_title);

	    if (extra_url != null) {
	        WebView wv = (WebView)findViewById(R.id.webView);
	        wv.loadUrl(extra_url);
        }
	}

	/**
	 * Takes a View so that it has the signature a layout onClick attribute needs.
	 */
	public void CloseDialog(View v) {
		finish();
	}
}
