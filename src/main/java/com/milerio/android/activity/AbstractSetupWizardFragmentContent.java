package com.milerio.android.activity;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.milerio.android.TApplication;

/**
 * The Class {@link AbstractSetupWizardFragmentContent}. Used within the {@link SetupWizardFragment}.
 */
public abstract class AbstractSetupWizardFragmentContent
{
  /** The parent. */
  protected Fragment mParent; 

  /**
   * Sets the parent.
   * 
   * @param parent the parent
   */
  public void SetParent(Fragment parent)
  {
    mParent = parent;
  }

  /**
   * Returns the HTML code for the fragment.
   * 
   * @return the html code
   */
  public abstract String getHTML();

  /**
   * Called right after the fragment has been created.
   * It can be used to add buttons or other UI elements to the UI.
   * 
   * @param linearLayout the linear layout
   */
  public void setupCustomUI(LinearLayout linearLayout)
  {

  }

  /**
   * Should override url loading.
   * 
   * @param view the view
   * @param url the url
   * @param app the app
   * @return true, if URL was handled within the called and and shouldn't be processed any further.
   *         false, if URL could not be handled and it should be processed further.
   */
  public boolean shouldOverrideUrlLoading(WebView view, String url, TApplication app)
  {
    return false;
  }

  public String bulletListStyle = "margin-bottom: 10px; margin-top: 10px; margin-left:10px;font-size:14px";

  /**
   * called if the visibility of the view changes
   */
  public void onVisibilityChanged(boolean isVisible)
  {

  }
  
}
