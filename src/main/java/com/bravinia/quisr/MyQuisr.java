/*
 * Shows the stored user's page from the game server in a WebView or, with no stored user, an alert
 * whose OK button closes the activity. The page address begins with the server field of a newly
 * built JSONhandler, so it follows the quisr.server property in the same way the server calls do.
 */
package com.bravinia.quisr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.net.URLEncoder;

/**
 * Shows the stored user's page of the game's server; without a stored user, an alert.
 */
public class MyQuisr extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myquisr);

		Button backToQuisr = (Button) findViewById(R.id.backToQuisr);
		backToQuisr.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// An empty name, which is also the default when no "user" is stored, counts as no user.
		// The early return then leaves the WebView with nothing loaded.
		String user = PreferenceScreen.getAnwendungsEinstellungen(this).getString("user", "");
		if (user.length() == 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getResources().getString(R.string.alert_mq_header));
			alertDialog.setMessage(getResources().getString(R.string.alert_mq_text));
			alertDialog.setButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog.show();
			return;
		}
		WebView webview = (WebView) findViewById(R.id.webview);
		// Links and the form of the page stay in this view.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(new JSONhandler().server + "myquisr?user=" + URLEncoder.encode(user));
	}
}
