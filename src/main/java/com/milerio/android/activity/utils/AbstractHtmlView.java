/*
 * Base activity that shows one HTML page from the app's assets in a WebView. onCreate takes the
 * page name from the intent, resolves the asset directory, inflates the layout and WebView ids
 * given to the constructor and installs an HtmlViewClient. It then either restores the saved
 * WebView state, or reads the file into a string, passes it through customizeContent and loads it
 * with the asset directory as base URL. Subclasses then get initView and updateView; links with a
 * file scheme stay in the WebView and other links go to an ACTION_VIEW intent.
 */
package com.milerio.android.activity.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.milerio.android.TApplication;
import com.milerio.android.util.AssetUtil;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractHtmlView extends Activity implements View.OnClickListener {
	/**
	 * Static, so one logger is shared by all viewer instances.
	 */
	protected static ILogger logger = LoggerFactory.getLogger("HTML Viewer");

	private static final String PARAM_HTML_DEFAULT = "index.html";

	public static final String PARAM_PAGE_NAME_REQUESTED = "requested_page_key";

	private static final String PARAM_CHARSET_ENCODING_DEFAULT = "UTF-8";

	private static final String STATE_WEBVIEW_OPEN = "webview_state_present";

	/**
	 * Page name: the constructor argument or index.html, replaced by a non-empty intent extra.
	 */
	private String m_sHtmlPage;

	/**
	 * Absolute base URL given to loadDataWithBaseURL, so relative links and images in the page
	 * resolve against the asset directory.
	 */
	private String m_sUrlBase;

	/**
	 * Relative directory prefixed to the page name when the file is opened through getAssets.
	 */
	private String m_sUrlBaseRelative;

	private WebView m_webView;

	private int m_nResViewContainer;

	private int m_nResWebview;

	private String m_sFileEncoding;

	@Deprecated
	protected AbstractHtmlView(String sLangSupported_Csv, int nResViewContainer, int nResWebview, String sHtmlDefault,
			String sFileEncoding) {
		this(nResViewContainer, nResWebview, sHtmlDefault, sFileEncoding);
		// This constructor fills both directories from the language list at once, so initUrls
		// later finds m_sUrlBase set and keeps them.
		m_sUrlBase = TApplication.getAssetHtmlDirectory(sLangSupported_Csv);
		m_sUrlBaseRelative = TApplication.getRelativeAssetHtmlDirectory(sLangSupported_Csv);
	}

	protected AbstractHtmlView(int nResViewContainer, int nResWebview, String sHtmlDefault, String sFileEncoding) {
		m_nResViewContainer = nResViewContainer;
		m_nResWebview = nResWebview;
		m_sHtmlPage = (sHtmlDefault != null) ? sHtmlDefault : PARAM_HTML_DEFAULT;
		m_sFileEncoding = (sFileEncoding != null) ? sFileEncoding : PARAM_CHARSET_ENCODING_DEFAULT;
	}

	/**
	 * onCreate runs this after loadExtraParameters, so the directory is resolved for the page
	 * requested through the intent, if any, else for the default page name.
	 */
	protected void initUrls() {
		// lazy init for base url
		if (m_sUrlBase == null) {
			// Resolved for the current page name, which is why loadExtraParameters must run first.
			m_sUrlBaseRelative = AssetUtil.getRelativeHtmlDirectoryFor(getBaseContext(), m_sHtmlPage);
			m_sUrlBase = AssetUtil.getBaseDirectory() + m_sUrlBaseRelative;
		}
	}

	private void applyWebViewClient(HtmlViewClient client) {
		m_webView.setWebViewClient(client);
	}

	protected final void loadExtraParameters() {

		final Intent intent = getIntent();
		if (intent != null) {
			loadExtraParameters(intent);
		}
	}

	protected Button registerButton(int nResId) {

		final Button btn = (Button) findViewById(nResId);
		if (btn == null) {
			// Fails at once with the missing id instead of a later null dereference.
			throw new NullPointerException(String.format("Internal Error: Cannot find button with id %d", nResId));
		}
		btn.setOnClickListener(this);
		return btn;
	}

	/**
	 * Read given HTML file from assets.
	 * 
	 * @param sFileName HTML file name.
	 * @param sEncoding encoding of file content.
	 * @return html file content
	 */
	protected String readHtmlFileFromAssets(String sFileName, String sEncoding) {

		InputStream is = null;
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		String sHtml = null;
		try {
			is = getAssets().open(sFileName);
			int nRead;
			byte[] abData = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1; a read of 0 bytes just loops
			// again.
			do {
				nRead = is.read(abData);
				if (nRead > 0) {
					os.write(abData, 0, nRead);
				}
			} while (nRead >= 0);
			// Decodes all collected bytes with the given charset; an unsupported name throws
			// UnsupportedEncodingException, an IOException, caught below.
			sHtml = os.toString(sEncoding);
		} catch (IOException e) {
			// On any read failure the method returns null, which loadContent passes on to
			// customizeContent and the WebView.
			logger.debug("Internal Error: Cannot read HTML file '%s' from the assets.", e, sFileName);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				os.close();
			} catch (IOException e) {
				logger.debug("Internal Error: Cannot close HTML file '%s'.", e, sFileName);
			}
		}
		return sHtml;

	}

	protected void loadContent() {

		// Needs initUrls to have run; the asset path is the relative directory followed by the
		// page name.
		String sHtml = readHtmlFileFromAssets(m_sUrlBaseRelative + m_sHtmlPage, m_sFileEncoding);
		sHtml = customizeContent(sHtml);
		// Loads from the string, not from a URL, so customizeContent can change the page before
		// display.
		m_webView.loadDataWithBaseURL(m_sUrlBase, sHtml, "text/html", m_sFileEncoding, null);
	}

	protected abstract void initView();

	@Override
	public abstract void onClick(View v);

	/**
	 * Empty hook run once at the end of onCreate, after initView.
	 */
	protected void updateView() {
	}

	protected void loadExtraParameters(Intent intent) {

		final String sPageName = intent.getStringExtra(PARAM_PAGE_NAME_REQUESTED);
		// A null or empty extra keeps the default page.
		if (sPageName != null && sPageName.length() > 0) {
			m_sHtmlPage = sPageName;
		}
	}

	protected HtmlViewClient createWebViewClient() {
		return new HtmlViewClient();
	}

	protected String customizeContent(String sHtmlIn) {
		return sHtmlIn;
	}

	// -------------------------------------------------------------------------------
	// life cycle
	// -------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle bundleState) {

		super.onCreate(bundleState);

		loadExtraParameters();
		initUrls();

		setContentView(m_nResViewContainer);
		m_webView = (WebView) findViewById(m_nResWebview);

		applyWebViewClient(createWebViewClient());

		// Restores history and page only if onSaveInstanceState saw a URL; otherwise the file is
		// read and loaded again.
		if (bundleState != null && bundleState.getBoolean(STATE_WEBVIEW_OPEN, false)) {
			m_webView.restoreState(bundleState);
		} else {
			loadContent();
		}

		initView();
		updateView();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {

		super.onSaveInstanceState(state);
		// Saves nothing while the WebView has no URL, so onCreate then reloads the content.
		final String url = m_webView.getUrl();
		if (url != null && url.length() > 0) {
			m_webView.saveState(state);
			state.putBoolean(STATE_WEBVIEW_OPEN, true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Check if the key event was the Back button
		if ((keyCode == KeyEvent.KEYCODE_BACK) && m_webView.canGoBack()) {
			m_webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	// -------------------------------------------------------------------------------
	// help client
	// -------------------------------------------------------------------------------

	public class HtmlViewClient extends WebViewClient {
		protected HtmlViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Scheme is file?
			// (then let the client handle)
			if (url.startsWith("file")) {
				return false;
			}
			try {
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				logger.debug("Cannot open link '%s'.", e, url);
			}
			return true;
		}
	}

	// -------------------------------------------------------------------------------
	// access for derived classes
	// -------------------------------------------------------------------------------

	protected WebView getWebView() {
		return m_webView;
	}

	protected int getContainerView() {
		return m_nResViewContainer;
	}

	protected int getResWebview() {
		return m_nResWebview;
	}

	protected String getHtmlPage() {
		return m_sHtmlPage;
	}

}
