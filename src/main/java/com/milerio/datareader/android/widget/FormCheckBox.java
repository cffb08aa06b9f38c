package com.milerio.datareader.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.ToggleButton;

/**
 * {@link FormComponent} implementation based on a {@link CompoundButton}.
 * <p>
 * Based on the SDK level, the factory returns Switch (API >= 14) or ToggleButton instances (API < 14)
 */
@SuppressLint("NewApi")
public class FormCheckBox extends FormComponent<CompoundButton> {
  /**
   * Chosen once when the class loads. Switch exists only from API 14, so the V14 factory is
   * created only on those devices and older ones fall back to ToggleButton.
   */
  private static ComponentFactory FACTORY;

  static {
    // Verify if Switch is available
    if (Build.VERSION.SDK_INT >= 14) {
      FACTORY = new ComponentFactoryV14();
    } else {
      FACTORY = new ComponentFactory();
    }
  }

  /********************************************************************************************
   * TYPES
   ********************************************************************************************/

  /**
   * Factory creating {@link ToggleButton} instances.
   */
  private static class ComponentFactory {

    public CompoundButton createCompoundButton(final Context context, final AttributeSet attrs) {
      return new ToggleButton(context, attrs);
    }

  }

  /**
   * {@link ComponentFactory} implementation creating {@link Switch} instances.
   */
  private static class ComponentFactoryV14 extends ComponentFactory {

    @Override
    public CompoundButton createCompoundButton(final Context context, final AttributeSet attrs) {
      // Reached only when SDK_INT >= 14, which is what keeps the NewApi suppression on the class
      // from hiding a real crash.
      return new Switch(context, attrs);
    }

  }

  /********************************************************************************************
   * CONSTRUCTOR
   ********************************************************************************************/

  public FormCheckBox(final Context context) {
    this(context, null);
  }

  public FormCheckBox(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /********************************************************************************************
   * INITIALIZATION
   ********************************************************************************************/

  /**
   * CompoundButton initialization.
   */
  @Override
  protected CompoundButton initUI(final Context context, final AttributeSet attrs) {

    // Create the title TextView
    super.addTitleView(context, attrs, RelativeLayout.CENTER_IN_PARENT);

    // Create the CompoundButton component
    this.component = FACTORY.createCompoundButton(context, attrs);

    // Set layout params and add it
    final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // The button sits at the right edge, and the title was added centered, so both share one row.
    lp.addRule(ALIGN_PARENT_RIGHT, TRUE);
    lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
    super.addView(this.component, lp);

    // Return the new CompoundButton
    return this.component;
  }

  /********************************************************************************************
   * COMPONENT METHODS
   ********************************************************************************************/

  public void setChecked(final boolean checked) {
    // The component is assigned in initUI during construction, so it is set once the constructor
    // returns.
    this.component.setChecked(checked);
  }

  public boolean isChecked() {
    return this.component.isChecked();
  }
}
