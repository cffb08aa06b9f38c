package com.milerio.android.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.milerio.android.activity.utils.AbstractHtmlView;
import com.milerio.android.commons.R;

/**
 * A HTML based help
 */
public abstract class AbstractHelpActivity extends AbstractHtmlView
{
  public static final String HTML_WHATS_NEW = "whatsnew.html";

  private Button m_btBack;


  /**
   * Create app help from <code>help-&lt;lang&gt;.html</code>
   */
  public AbstractHelpActivity ()
  {
    this(R.layout.commons_help, R.id.commons_help_contents);
  }

  /**
   * Create app help from
   * <code>help-&lt;lang&gt;.html</code>
   * 
   * @param sLangSupported_Csv The languages supported by this help (as CSV).
   */
  @Deprecated
  public AbstractHelpActivity (final String sLangSupported_Csv)
  {
    this(sLangSupported_Csv,R.layout.commons_help, R.id.commons_help_contents);
  }
  
  /**
   * Create app help from
   * <code>help-&lt;lang&gt;.html</code>
   * 
   * @param sLangSupported_Csv The languages supported by this help (as CSV).
   */
  @Deprecated
  protected AbstractHelpActivity (final String sLangSupported_Csv, int nResViewContainer, int nResWebview)
  {
    super(sLangSupported_Csv, nResViewContainer, nResWebview, null, null);
  }

  /**
   * Create app help from
   * <code>help-&lt;lang&gt;.html</code>
   * 
   * @param nResViewContainer the layout resource of the view container
   * @param nResWebview the id of the web view
   */
  protected AbstractHelpActivity (int nResViewContainer, int nResWebview)
  {
    super (nResViewContainer, nResWebview, null, null);
  }

  /**
   * Initialize the view: register the buttons <code>BACK</code> and
   * <code>DONE</code>.
   */
  @Override
  protected void initView ()
  {
    m_btBack = registerButton (R.id.commons_help_btn_back);
    registerButton (R.id.commons_help_btn_done);
  }

  /**
   * @return get the web view client
   */
  @Override
  protected HelpClient createWebViewClient()
  {
    return new HelpClient ();
  }

  /**
   * When the <code>BACK</code> button was clicked, go back in the
   * navigation. Otherwise close the help screen.
   */
  @Override
  public void onClick (View view)
  {
    if (view == m_btBack)
    {
      getWebView ().goBack ();
    }
    else
    {
      finish ();
    }
  }

  protected Button getBackButton ()
  {
    return m_btBack;
  }

  /**
   * The web view client for the help: tracks page changes by updating the
   * activity's title.
   */
  private final class HelpClient extends HtmlViewClient
  {
    @Override
    public void onPageFinished (WebView view, String url)
    {
      // Page changed: sync menu title with page title
      setTitle (view.getTitle ());

      // Enable BACK button depending on page availability
      m_btBack.setEnabled (view.canGoBack ());
    }
  }
}
