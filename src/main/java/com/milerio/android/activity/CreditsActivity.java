/*
 * Shows the credits.html asset through the inherited about screen and hides that screen's credit
 * button, since this view is already showing the credits.
 */
package com.milerio.android.activity;

import android.view.View;

public class CreditsActivity extends AboutActivity {

  /**
   * <code>HTML_DEFAULT</code> is the default credits asset's HTML.
   */
  @SuppressWarnings("unused")
  private static final String HTML_DEFAULT = "credits.html";
  
  public CreditsActivity(){
    super("credits.html");
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void updateView(){   
    
    
    this.getCreditButton().setVisibility(View.GONE);    
  }


}
