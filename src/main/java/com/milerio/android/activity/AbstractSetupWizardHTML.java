package com.milerio.android.activity;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;

/**
 * The Class AbstractSetupWizardHTML.
 */
public abstract class AbstractSetupWizardHTML extends FragmentActivity implements SetupWizardFragment.OnFragmentInteractionListener, ViewPager.OnPageChangeListener
{

  /** The m view pager. */
  private ViewPager mViewPager;

  /** The m abstract setup wizard pager adapter. */
  private SetupWizardPagerAdapter mAbstractSetupWizardPagerAdapter;
	 	

  /** The page indicators. */
  private ImageView[] pageIndicators ;
  
  /** The page indicator_drawable_deselected. */
  protected int pageIndicator_drawable_deselected  = R.drawable.bulb_unlit;
  
  /** The page indicator_drawable_selected. */
  protected int pageIndicator_drawable_selected = R.drawable.bulb_lit;

  @Override
  protected void onCreate(Bundle savedInstanceState ) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.commons_setup_wizard_html); 

    // Get the app view
    ImageView vIcon =
        (ImageView)super.findViewById (R.id.commons_setup_wizard_application_icon);

    // Set the icon background drawable according to API version
    if (Build.VERSION.SDK_INT >= 16){
      setLogoBackgroundV16(vIcon);  
    }else{
      setLogoBackgroundV1(vIcon);
    }
   
    // Get the application name view (Application title)
    TextView vTitle =
        (TextView)super.findViewById(R.id.commons_setup_wizard_application_name);
		
    TApplication app = (TApplication)super.getApplication ();
    vTitle.setText (app.getTitle ());
    
    AbstractSetupWizardFragmentContent[] FragmentContents = new AbstractSetupWizardFragmentContent[this.getFragmentContentCount()];

    for(int i=0;i<FragmentContents.length;i++){
      FragmentContents[i] = this.getFragmentContent(i);
    }
    
    mAbstractSetupWizardPagerAdapter = new SetupWizardPagerAdapter(
        this.getSupportFragmentManager(), FragmentContents);

    mViewPager = (ViewPager) findViewById(R.id.pager);
    mViewPager.setAdapter(mAbstractSetupWizardPagerAdapter);
    mViewPager.setOnPageChangeListener (this);
    
    // Get the page indicator
    LinearLayout llPageIndicator =
        (LinearLayout)super.findViewById (R.id.linear_layout_page_indicator);
    
    pageIndicators = new ImageView[FragmentContents.length]; 
    for(int i=0;i<FragmentContents.length;i++){
      
      ImageView imageview = new ImageView(this);
      imageview.setImageResource(R.drawable.bulb_unlit);
      llPageIndicator.addView(imageview);
      pageIndicators[i] = imageview;
    }
    
    if(savedInstanceState != null)
    {
      mViewPager.setCurrentItem(savedInstanceState.getInt ("viewPagerPosition", 0));
    }
    onPageSelected(mViewPager.getCurrentItem ());
  
  }

  //this is the OLD way to set the background
  protected void setLogoBackgroundV1(ImageView vIcon) {
    vIcon.setBackgroundDrawable (ResourcesCompat.getDrawable (getResources (), getIconId (), null));
  }

  //this is the new way to set the background
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @SuppressWarnings({ "deprecation" })
  protected void setLogoBackgroundV16(ImageView vIcon) {
    vIcon.setBackground (ResourcesCompat.getDrawable (getResources (), getIconId (), null));
  }

  /**
   * Returns the icon resource id.
   * 
   * @return the icon id
   */
  protected abstract int getIconId();
  
  /**
   * Returns the number of fragment contents. This is called once at the beginning.
   * 
   * @return the fragment content_count
   */
  protected abstract int getFragmentContentCount();
  
  /**
   * Returns the fragment content for index i
   * @param i fragment index
   * @return the fragment content
   */
  protected abstract AbstractSetupWizardFragmentContent getFragmentContent(int i);

  @Override
  public void onFragmentInteraction(Uri uri) {
    
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState (outState);
    outState.putInt ("viewPagerPosition", mViewPager.getCurrentItem ());
  }
  
  @Override
  public void onPageScrolled(int position, float positionOffset,
      int positionOffsetPixels) {
    
  }

  @Override
  public void onPageSelected(int position) {
    // update page indicator
    for(int i=0;i<pageIndicators.length;i++){
      if (i==position){
       pageIndicators[i].setImageResource(pageIndicator_drawable_selected);
      }else{
       pageIndicators[i].setImageResource(pageIndicator_drawable_deselected);
      }
    }
    
    // notify the fragments
    mAbstractSetupWizardPagerAdapter.onPageSelected (position);
    
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    
  }
}
