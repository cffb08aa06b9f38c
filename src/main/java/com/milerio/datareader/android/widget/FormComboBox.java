/*
 * Builds a form row with a title label on top and a Spinner below it, then forwards selection
 * calls to that Spinner. The FormComponent constructor calls initUI, so the Spinner exists once
 * construction ends. The same AttributeSet configures both the title and the Spinner. That
 * constructor then moves the Spinner's XML id onto this container.
 */
package com.milerio.datareader.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

public class FormComboBox extends FormComponent<Spinner> {

  /********************************************************************************************
   * CONSTRUCTOR
   ********************************************************************************************/

  public FormComboBox(final Context context) {
    // With null attributes, addTitleView leaves the title text unset.
    this(context, null);
  }

  public FormComboBox(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /********************************************************************************************
   * INITIALIZATION
   ********************************************************************************************/

  @Override
  protected Spinner initUI(final Context context, final AttributeSet attrs) {
    // Create the text title
    final View text = super.addTitleView(context, attrs, RelativeLayout.ALIGN_PARENT_TOP);
    // The BELOW rule further down refers to this same value, so the two must stay equal or the
    // Spinner loses its anchor.
    final int titleId = 12345678;
    text.setId(titleId); // Need an id because of the layout
    // Initialize the Spinner with all attributes included
    this.component = new Spinner(context, attrs);

    // Full width under the title, with an 8 px top margin and a 4 px bottom margin (setMargins
    // takes pixels).
    final LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.BELOW, titleId);
    lp.setMargins(0, 8, 0, 4);
    super.addView(this.component, lp);

    return this.component;
  }

  /**
   * Goes straight to the Spinner, so selection events come from the Spinner itself, not from this
   * container.
   */
  public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
    this.component.setOnItemSelectedListener(listener);
  }

  public void setSelection(final int position) {
    this.component.setSelection(position);
  }

  /**
   * The position is the Spinner's own position, counted in its adapter.
   */
  public int getSelectedItemPosition() {
    return this.component.getSelectedItemPosition();
  }

}
