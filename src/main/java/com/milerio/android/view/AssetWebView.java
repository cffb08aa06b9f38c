package com.milerio.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.milerio.android.TApplication;
import com.milerio.android.util.AssetUtil;

/**
 * WebView loading HTML from assets.
 * 
 * Is a simple WebView subclass that provides the function loadFromAsset().
 * 
 * @see WebView
 *
 */
public class AssetWebView extends WebView {

	public AssetWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AssetWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AssetWebView(Context context) {
		super(context);
	}

	/**
	 * Loads the given file from the asset HTML directory for the supported languages.
	 * 
	 * @param pageName base filename for the page to load
	 * @param supportedLanguagesCSV comma separated list of the supported languages
	 */
	@Deprecated
	public void loadFromAsset(String pageName, String supportedLanguagesCSV) {
		// The URL is built by plain concatenation of the directory chosen for the supported
		// languages and the page name, with no separator added.
		super.loadUrl(TApplication.getAssetHtmlDirectory(supportedLanguagesCSV) + pageName);
	}
	
	/**
	 * Loads the given file from the HTML directory in the assets that is resolved for this page.
	 * 
	 * @param pageName base filename for the page to load
	 */	
	public void loadFromAsset(String pageName) {
		// The path is the asset base directory, then the HTML directory resolved for this page
		// under this view's context, then the page name, joined without separators.
		super.loadUrl(AssetUtil.getBaseDirectory() + AssetUtil.getRelativeHtmlDirectoryFor(this.getContext(), pageName) + pageName);
	}
}
