/*
 * Sends each link the WebView is about to follow to the wizard fragment content first, together
 * with the stored application. The default WebViewClient handling decides only when that content
 * declines.
 */
package com.milerio.android.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milerio.android.TApplication;

public class AbstractSetupWizardWebViewClient extends WebViewClient {
	private AbstractSetupWizardFragmentContent mFragmentContent;
	private TApplication mApplication;

	public AbstractSetupWizardWebViewClient(AbstractSetupWizardFragmentContent fragmentContent,
			TApplication aApplication) {
		this.mFragmentContent = fragmentContent;
		this.mApplication = aApplication;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// A true answer stops the WebView from loading the URL itself.
		return (mFragmentContent.shouldOverrideUrlLoading(view, url, mApplication))
				? true
				: super.shouldOverrideUrlLoading(view, url);
	}
}
