package com.milerio.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.milerio.android.TApplication;
import com.milerio.android.activity.utils.AbstractHtmlView;
import com.milerio.android.commons.R;

/**
 * The about box, showing an HTML page with version and copyright information.
 */
public class AboutActivity extends AbstractHtmlView
{
  private static final String HTML_DEFAULT = "about.html";

  private static final String REPLACE_VERSION = "%%VERSION_TEXT%%";

  private static final String REPLACE_COPYRIGHT = "%%COPYRIGHT_TEXT%%";

  private Button m_btClose;

  private Button m_btCredits;

  /**
   * Create with <code>CONTENT</code> from <code>about.html</code>.
   */
  public AboutActivity ()
  {
    this (HTML_DEFAULT);
  }

  /**
   * Create with <code>CONTENT</code> from given HTML file.
   * 
   * @param sHtmlDefault the HTML content file (name of file in
   *          <code>assets</code> folder).
   */
  @SuppressWarnings (
    { "deprecation", "null" })
  protected AboutActivity (String sHtmlDefault)
  {
    super (R.layout.commons_about, R.id.commons_about_contents, sHtmlDefault,
        null);
  }

  /**
   * Initialize the UI: the buttons <code>CLOSE</code> and <code>CREDITS</code>.
   */
  @Override
  protected void initView ()
  {
    m_btClose = registerButton (R.id.commons_about_btn_done);
    m_btCredits = registerButton (R.id.commons_about_btn_credits);

    // hide credits button if not available in the aboutbox
    if (!getResources ().getBoolean(R.bool.commons_aboutbox_credits_available)){
      m_btCredits.setVisibility(View.GONE);
    }
  }

  /**
   * Close the activity when the close button was pressed, show the credits
   * when the credits button was pressed.
   */
  @Override
  public void onClick (View view)
  {
    if (view == m_btClose)
    {
      finish ();
    }
    else if (view == m_btCredits)
    {
      final Intent intent = new Intent (this, CreditsActivity.class);
      super.startActivity (intent);
    }
  }

  /**
   * Customize the content: replace the <code>%%VERSION_TEXT%%</code> and
   * <code>%%COPYRIGHT_TEXT%%</code> tags.
   */
  @Override
  protected String customizeContent (String sHtmlIn)
  {
    // Get application
    final TApplication app = (TApplication)getApplication ();

    // -- No content ?
    String sHtmlOut = sHtmlIn;
    if (null == sHtmlOut)
    {
      sHtmlOut = "-- No Page Found --";
    }

    // -- Content found: replace version and copyright
    else
    {
      sHtmlOut = sHtmlOut.replace (REPLACE_VERSION, getString (
          R.string.commons_version_text, app.getVersionExtended ()));
      sHtmlOut = sHtmlOut.replace (REPLACE_COPYRIGHT,
          getString (R.string.commons_version_years));
    }

    // The HTML content
    return sHtmlOut;
  }

  protected Button getCloseButton ()
  {
    return m_btClose;
  }

  protected Button getCreditButton ()
  {
    return m_btCredits;
  }
}
