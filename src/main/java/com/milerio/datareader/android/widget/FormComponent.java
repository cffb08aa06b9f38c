package com.milerio.datareader.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Abstract implementation to handle common layout initialization for new {@link View} based components. The generic type is the type of the
 * wrapped component.
 */
public abstract class FormComponent<T extends View> extends RelativeLayout {
  private static final String NAMESPACE = "http://android.tec-it.com/apk/res/android";

  protected T component;

  /********************************************************************************************
   * CONSTRUCTORS
   ********************************************************************************************/

  public FormComponent(final Context context) {
    this(context, null);
  }

  public FormComponent(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    // initUI runs inside the superclass constructor, before subclass field initializers.
    // Subclasses must build everything there from the arguments alone.
    this.component = this.initUI(context, attrs);
    // The id from XML reached the wrapped view through attrs. It is moved onto this layout so
    // findViewById returns the wrapper, and the inner view gets -1 (View.NO_ID) so the two never
    // clash.
    final int id = this.component.getId();
    Log.i("DADE", super.getClass().getSimpleName() + "#id = " + id);
    super.setId(id);
    this.component.setId(-1);
  }

  /********************************************************************************************
   * INITIALIZATION
   ********************************************************************************************/

  /**
   * Initialize the main {@link View} and also add it in the layout.
   *
   * @return the new {@link View}
   */
  protected abstract T initUI(final Context context, final AttributeSet attrs);

  /**
   * Allows to set an attribute to the field. If it returns <b>true</b>, the default behavior will be skipped. By default it always return <b>false</b>.
   *
   * @return true if the attribute is managed (the default behavior will be skipped).
   */
  protected boolean setAttribute(final String name, final Context context, final int id, final AttributeSet attrs) {
    // Default hook: no attribute is handled here, so callers always fall back to their default
    // behavior.
    return false;
  }

  /**
   * Create and add the title text view.
   *
   * @param anchor the layout rule positioning the title
   */
  protected View addTitleView(final Context context, final AttributeSet attrs, final int anchor) {
    // Create the TextView
    final TextView text = new TextView(context);
    // get the title : with no resourceId we recall the attribute value !
    if (attrs != null) {
      // A title given as a resource reference is resolved by id, with 0 meaning no resource.
      // Otherwise the literal text is used. With null attrs the title stays empty.
      final int titleId = attrs.getAttributeResourceValue(NAMESPACE, "title", 0);
      if (titleId > 0) {
        text.setText(titleId);
      } else {
        text.setText(attrs.getAttributeValue(NAMESPACE, "title"));
      }
    }
    // Layout the text
    final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    lp.addRule(anchor, 1);
    lp.setMargins(4, 0, 4, 0);
    // add it
    super.addView(text, lp);
    return text;
  }

  /**
   * Get a String from a {@link AttributeSet}: it allows to manage both value or resource.
   *
   * @return the String from the {@link AttributeSet}, based on the resource or static value.
   */
  protected String getAttributeText(final Context context, final AttributeSet attrs, final int id) {
    // The id is an attribute index. The raw value is returned unless it is an "@string/" reference
    // with a resolvable resource id.
    String value = attrs.getAttributeValue(id);
    // Verify if it's a string id
    if (value != null && value.startsWith("@string/")) {
      // Get the id from the attributes
      final int text = attrs.getAttributeResourceValue(id, 0);
      if (text != 0) {
        value = context.getResources().getString(text);
      }
    }
    return value;
  }

  @Override
  public void setEnabled(final boolean enabled) {
    // Only the wrapped component changes state; this layout and its title are left untouched.
    this.component.setEnabled(enabled);
  }
}
