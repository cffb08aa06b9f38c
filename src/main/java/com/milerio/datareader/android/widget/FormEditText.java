/*
 * Builds a form row with a title label on top and a full-width EditText below it. The text and
 * integer accessors all read or write that one EditText. The FormComponent constructor calls
 * initUI and assigns component. The XML attributes reach both the title and the EditText, and
 * afterwards the EditText's id is moved onto this container.
 */
package com.milerio.datareader.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.milerio.android.commons.Utils;

public class FormEditText extends FormComponent<EditText> {

  /********************************************************************************************
   * CONSTRUCTOR
   ********************************************************************************************/

  public FormEditText(final Context context) {
    // Passing null attributes leaves the title empty, because addTitleView reads the title only
    // when attrs is non-null.
    this(context, null);
  }

  public FormEditText(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /********************************************************************************************
   * INITIALIZATION
   ********************************************************************************************/

  @Override
  protected EditText initUI(final Context context, final AttributeSet attrs) {
    // Create the text title
    final View text = super.addTitleView(context, attrs, RelativeLayout.ALIGN_PARENT_TOP);
    // The BELOW rule below points at this id, so changing one requires changing the other.
    final int titleId = 1234567;
    text.setId(titleId); // Need an id because of the layout
    // Initialize the EditText with all attributes included
    this.component = new EditText(context, attrs);

    // Unlike the combo box, no margins are set, so the EditText sits directly under the title.
    final LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.BELOW, titleId);
    super.addView(this.component, lp);

    return this.component;
  }

  /********************************************************************************************
   * METHODS
   ********************************************************************************************/

  public void setText(int resid) {
    // A resource id is resolved by the EditText itself.
    this.component.setText(resid);
  }

  public void setText(CharSequence text) {
    this.component.setText(text);
  }

  public CharSequence getText() {
    return this.component.getText();
  }

  /**
   * Returns whatever Utils.getIntValue yields for this EditText, with defaultValue passed along
   * unchanged.
   */
  public Integer getInteger(final Integer defaultValue) {
    return Utils.getIntValue(this.component, defaultValue);
  }
}
