package com.milerio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;

/**
 * This is the skeleton code of a Setup Wizard. Each step of the wizard is a
 * new instance of the activity, started with the step number as extra.
 * <p>
 * On top of the display the application's icon and the title of the
 * application are shown. On the bottom of the display two buttons are
 * displayed one for each direction (backward/forward). Between these two
 * display regions the content of the current step is shown.
 * <p>
 * On the very first step, the <code>Back</code> button is hidden. If a text
 * field with disabled keyboard is shown, the forward button is captioned with
 * <code>Test</code>; clicking it enables the keyboard.
 */
public abstract class AbstractSetupWizard extends Activity implements
    View.OnClickListener
{
  private static final String PARAM_FIELD_NOKBD = "hideKbd";

  private static final String PARAM_FIELD_VALUE = "userValue";

  private static final String EXTRA_STEP = "step";

  private Button btnNavigationBack;

  private Button btnNavigationNext;

  private Button btnNavigationEnd;

  private int step;

  protected boolean isFinalStep;

  private EditText field;

  /*-*************************************************************************************
   * Abstract methods
   *-*************************************************************************************/

  /**
   * Get the application icon needed for the corresponding setup wizard view.
   * 
   * @return The Id of the resource used as application icon.
   */
  protected abstract int getIconId ();

  /**
   * Create the user interface based on the given step.
   *
   *@param step the panel to create
   *@param app the application context
   *@param vTitle the title text container
   *@param vContents the main container
   *@return true if the last step is reached 
   */
  protected abstract Boolean createStepUI (final int step, TApplication app, TextView vTitle,
      LinearLayout vContents);

  /**
   * Check the data stored in <code>field</code> is proper for further actions.
   * This method is called at the beginning of the <code>onClick(View)</code>
   * handler.
   * 
   * @param field The text field to check.
   * @return true if the data was proper, otherwise false.
   */
  protected boolean onFieldTextChanged (EditText field)
  {
    return true;
  }

  /*-*************************************************************************************
   * Lifecycle
   *-*************************************************************************************/

  @Override
  protected void onCreate (Bundle icicle)
  {
    super.onCreate (icicle);
    setContentView (R.layout.commons_setup_wizard);

    //Read Parameter
    TApplication app = (TApplication)super.getApplication ();
    
    // Get the app view
    ImageView vIcon =
        (ImageView)super.findViewById (R.id.commons_setup_wizard_application_icon);

    // Set the icon background drawable
    // TODO maybe use set background according to API version
    vIcon.setBackgroundDrawable (ResourcesCompat.getDrawable (getResources (), getIconId (), null));
    // Get Step
    step = getIntent ().getIntExtra (EXTRA_STEP, 0);

    // Get the application name view (Application title)
    TextView vTitle =
        (TextView)super.findViewById(R.id.commons_setup_wizard_application_name);
    
    vTitle.setText(app.getTitle ());

    // Get the title
    TextView vContentTitle =
        (TextView)super.findViewById(R.id.commons_setup_wizard_title);
    
    // GetContent
    LinearLayout vContents =
        (LinearLayout)super.findViewById(R.id.commons_setup_wizard_content);

    isFinalStep = createStepUI(step, app, vContentTitle, vContents);
    
    // Define the field to support the keyboard-less input
    boolean hideKeyboard = (field != null)
        && (field.getInputType () == InputType.TYPE_NULL);

    // If we have a field
    if (field != null && icicle != null)
    {
      // From saved state?
      final String s = icicle.getString (PARAM_FIELD_VALUE);
      field.setText (s);
      
      //read hidden keyboard flag
      hideKeyboard = icicle.getBoolean (PARAM_FIELD_NOKBD, false);
      if(!hideKeyboard)
        //enable the keyboard
        field.setInputType (InputType.TYPE_CLASS_TEXT);
    }

    // Back button
    btnNavigationBack = (Button)super.findViewById(R.id.commons_setup_wizard_back);
    btnNavigationBack.setOnClickListener (this);
    if (this.step == 0)
    {
      btnNavigationBack.setVisibility (View.INVISIBLE);
    }

    // --- Continue button
    if (!isFinalStep)
    {
      btnNavigationNext =
          (Button)super.findViewById(R.id.commons_setup_wizard_next);
      btnNavigationNext.setText (hideKeyboard
                                           ? R.string.commons_setup_wizard_test
                                           : R.string.commons_setup_wizard_next);
      btnNavigationNext.setOnClickListener(this);
      btnNavigationEnd = null;
    }
    else
    {
      // --- Finish button
      btnNavigationNext = null;
      btnNavigationEnd =
          (Button)super.findViewById(R.id.commons_setup_wizard_next);
      btnNavigationEnd.setText (hideKeyboard
                                            ? R.string.commons_setup_wizard_test
                                            : R.string.commons_setup_wizard_end);
      btnNavigationEnd.setOnClickListener(this);
    }
  }

  /**
   * @param outState the bundle with the app state
   */
  @Override
  protected void onSaveInstanceState (Bundle outState)
  {
    // Store text field state
    if (field != null)
    {
      // -- Value
      final EditText field = this.field;
      outState.putString (PARAM_FIELD_VALUE, field.getText ().toString ());
      
      //-- Visibility
      outState.putBoolean (PARAM_FIELD_NOKBD, field.getInputType () == InputType.TYPE_NULL);
    }
  }

  /**
   * Catch the 'back' keypress to handle the backward navigation.
   */
  @Override
  public boolean onKeyDown (final int keyCode, final KeyEvent event)
  {
    boolean isConsumed;
    if ((keyCode == KeyEvent.KEYCODE_BACK)
        && (event.getRepeatCount () == 0)
        && (step > 0))
    {
      // Back button clicked
      this.onClick (btnNavigationBack);
      isConsumed = true;
    }
    else
    {
      isConsumed = super.onKeyDown (keyCode, event);
    }
    return isConsumed;
  }

  /*-*************************************************************************************
   * Simple text.
   *-*************************************************************************************/

  /**
   * The method is used to display one or more text snippets separated by
   * <code>"(*)"</code>.
   * <p>
   * &nbsp;
   * 
   * @param content The view to populate (where to add all TextViews).
   * @param text The id of the text to insert (<code>(*)</code> starts a numbered bullet)
   * @return The last view created.
   */
  @SuppressWarnings ("deprecation")
  protected TextView addTextContent (final ViewGroup content, final int text)
  {
    // Get the text
    String txt = getString(text) + "(*)";
    TextView view = null;

    // Bullet counter

    int bullet = 1;

    // Loop until all text is located in views
    for (int idxAck, idxMsg = 0;; idxMsg = idxAck)
    {
      // Get the end of the current snippet
      idxAck = txt.indexOf ("(*)", txt.startsWith ("(*)", idxMsg) ? idxMsg + 3 : idxMsg);
      if (idxAck <= 0)
      {
        break;
      }
      final int nBulletOffset = idxMsg;

      // Create the (nested) view
      view = new TextView (this);
      content.addView (view);

      // Populate the bullet or the a simple text view
      if (txt.startsWith ("(*)", nBulletOffset))
      {
        view.setPadding (20, 5, 5, 0);
        view.setText (Html.fromHtml ("<b>" + (bullet++) + ". </b>"
                                        + txt.substring (idxMsg + 3, idxAck)));
      }
      else
      {
        view.setText (Html.fromHtml (txt.substring (idxMsg, idxAck)));
      }
    }

    // Return the view created
    return view;
  }

  /*-*************************************************************************************
   * Button content
   *-*************************************************************************************/

  /**
   * This helper method is used to add a button starting the given intent.
   * <p>
   * &nbsp;
   * @param content The parent view.
   * @param labelId The (captioned) application label.
   * @param intent The intent to execute on a button click.
   * @return The button.
   */
  protected Button addButtonContent (final ViewGroup content, final int labelId,
      final Intent intent)
  {
    final LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins (10, 20, 10, 20);
    final Button res = new MyButton (this, intent);
    res.setText (labelId);
    content.addView (res, lp);
    return res;
  }

  /**
   * The method is used to register a button with an explicit listener.
   * <p>
   * &nbsp;
   * 
   * @param content The View to populate.
   * @param labelId The caption of the button.
   * @param listener The listener's action
   * @return The view of the button.
   */
  protected Button addButtonContent (final ViewGroup content, final int labelId,
      final View.OnClickListener listener)
  {
    final LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins (10, 20, 10, 20);
    final Button res = new MyButton (this, listener);
    res.setText (labelId);
    content.addView (res, lp);
    return res;
  }

  /*-*************************************************************************************
   * CheckBox content
   *-*************************************************************************************/

  /**
   * The method is used to add a checkbox line with an labeled text caption.
   * <p>
   * &nbsp;
   * 
   * @param content The parent view.
   * @param labelId The caption text of the check box.
   * @param listener The event listener
   * @return The view of the created widget
   */
  protected CheckBox addCheckBoxContent (final ViewGroup content, final int labelId,
      final CompoundButton.OnCheckedChangeListener listener)
  {
    final LinearLayout vMain = new LinearLayout (this);
    vMain.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    vMain.setOrientation (LinearLayout.HORIZONTAL);
    final CheckBox vCheck = new CheckBox (this);
    vCheck.setOnCheckedChangeListener (listener);
    vMain.addView (vCheck);
    final TextView vLabel = new TextView (this);
    vLabel.setText (labelId);
    vMain.addView (vLabel);
    content.addView (vMain);
    return vCheck;
  }

  /*-*************************************************************************************
   * Keyboard Enabling
   *-*************************************************************************************/

  /**
   * Add a hint text and an <code>EditText</code>. The method defines
   * the value of the field <code>field</code>, to be able to access it in other
   * methods.
   * <p>
   * &nbsp;
   * 
   * @param content The content view.
   * @param app The application context holding the platform.
   * @param longClickTxt The id of the resource string for the long click hint.
   * @param menuHintTxt The id the resource string with the menu hint.
   */
  protected void addKeyboardEnabler (final ViewGroup content, TApplication app,
      final int longClickTxt, final int menuHintTxt)
  {
    // Create hint text and the text field
    final boolean usesTextView = app.getDevice ().getAndroidVersion () < 11;
    final int textId = usesTextView ? longClickTxt : menuHintTxt;
    addTextContent (content, textId);
    field = new EditText(this);

    // Try to disable the keyboard, the case SDK < 11
    if (usesTextView)
    {
      field.setInputType (InputType.TYPE_NULL);
    }

    // Add the text field
    content.addView (field);
  }

  /*-*************************************************************************************
   * Navigation
   *-*************************************************************************************/

  /**
   * Handle the click action on the navigation buttons. The field data is
   * checked first.
   * <p>
   * &nbsp;
   * 
   * @param view The button view
   */
  @Override
  public void onClick (View view)
  {
    //check the field data first
    if (field == null || onFieldTextChanged (field)) 
    { 
      if (view == btnNavigationBack)
      {
        final Intent intent = new Intent (this, super.getClass ());
        intent.putExtra (EXTRA_STEP, (step > 0) ? step - 1 : 0);
        this.startActivity (intent);
        this.finish ();
      }
      
      // Keyboard disabled: enable text input and show the soft keyboard
      else if((field != null) && (field.getInputType()==InputType.TYPE_NULL)){
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setNextFocusDownId(R.id.commons_setup_wizard_next);
        ((InputMethodManager)super.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_FORCED);
        if(btnNavigationNext!=null){
          btnNavigationNext.setText (R.string.commons_setup_wizard_next);
        }else{
          btnNavigationEnd.setText(R.string.commons_setup_wizard_end);
        }
      }
  
      // Forward
      else if (view == btnNavigationNext)
      {
        final Intent intent = new Intent (this, super.getClass ());
        intent.putExtra (EXTRA_STEP, step + 1);
        this.startActivity (intent);
        this.finish ();
      }
      else if (view == btnNavigationEnd)
      {
        this.finish ();
      }
    }

  }
  /**
   * This class extends a button. The additional member <code>intent</code>
   * supports the execution of an intent when the button is clicked.
   */
  public class MyButton extends Button implements View.OnClickListener
  {
    private Intent intent;

    public MyButton (Context context, View.OnClickListener action)
    {
      this (context);
      super.setOnClickListener (action);
      this.intent = null;
    }

    public MyButton (Context context, Intent intent)
    {
      this (context);
      super.setOnClickListener (this);
      this.intent = intent;
    }

    public MyButton (Context context)
    {
      super (context);
      super.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Handle the 'onClick' event on a button: start the intent.
     */
    @Override
    public void onClick (View view)
    {
      AbstractSetupWizard.this.startActivity (intent);

    }
  }
}
