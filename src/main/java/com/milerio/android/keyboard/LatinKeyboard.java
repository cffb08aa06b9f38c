/*
 * Extends the platform soft-keyboard model so that the enter, space and custom special keys are
 * remembered while the layout XML is parsed. Those references let setImeOptions relabel the enter
 * key to fit the editor's IME action, and let updateKeys copy the enter and special key appearance
 * from another instance. Keys are built as LatinKey, which drops empty popups and shifts the touch
 * area of the cancel key.
 */
package com.milerio.android.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

import com.milerio.android.barcodekbd.R;

public class LatinKeyboard extends Keyboard {
    /**
     * Key codes match the characters they type, for example '\n' is 10 and ' ' is 32; the custom
     * codes below are negative so they cannot collide with any character.
     */
    public static final int KEYCODE_ENTER = '\n';
    public static final int KEYCODE_SPACE = ' ';
    public static final int KEYCODE_COMMA = ',';
    public static final int KEYCODE_PERIOD = '.';

    public static final int KEYCODE_N_TILDE = -104;
    public static final int KEYCODE_SPECIAL = -103;
    public static final int KEYCODE_OPTIONS = -100;
    public static final int KEYCODE_SHIFT_LONGPRESS = -101;

    /**
     * Set from createKeyFromXml while the superclass constructor parses the layout. They have no
     * initializers, so those assignments are not overwritten when this class's field
     * initialization runs after super(). Any of them stays null if the layout has no such key.
     */
    private Key m_keyEnter;
    private Key m_keySpecial;
    private Key m_keySpace;

    public LatinKeyboard(Context context, int xmlLayoutResId) {
	super(context, xmlLayoutResId);
    }

    public LatinKeyboard(Context context, int layoutTemplateResId,
	    CharSequence characters, int columns, int horizontalPadding) {
	super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }

    /**
     * @return the keySpecial
     */
    public Key getSpecialKey() {
	return m_keySpecial;
    }

    /**
     * @return the keyEnter
     */
    public Key getEnterKey() {
	return m_keyEnter;
    }

    /**
     * @return the keySpace
     */
    public Key getSpaceKey() {
	return m_keySpace;
    }

    /**
     * Copies the icon, preview icon and label of the enter and special keys from another
     * LatinKeyboard, skipping a pair when either key is missing. Returns true only for a different
     * LatinKeyboard instance; null, another Keyboard type or this same object gives false. The
     * space key is not copied.
     */
    public boolean updateKeys(Keyboard keyboard) {
	boolean result = false;
	if (keyboard != null) {

	    if (keyboard instanceof LatinKeyboard) {
		LatinKeyboard latinKeyboard = (LatinKeyboard) keyboard;

		// Loop on keys to update
		if (latinKeyboard != this) {
		    // One pass per key pair: 0 is the enter key, 1 is the special key.
		    final int count = 2;
		    for (int i = 0; i < count; i++) {

			Key keyDst = null;
			Key keySrc = null;
			switch (i) {
			case 0:
			    keyDst = m_keyEnter;
			    keySrc = latinKeyboard.m_keyEnter;
			    break;

			case 1:
			    keyDst = m_keySpecial;
			    keySrc = latinKeyboard.m_keySpecial;
			    break;
			}

			// Copy drawables definition from source
			if ((keySrc != null) && (keyDst != null)) {
			    keyDst.iconPreview = keySrc.iconPreview;
			    keyDst.icon = keySrc.icon;
			    keyDst.label = keySrc.label;
			}
		    }
		    result = true;
		}
	    }
	}
	return result;
    }

    /**
     * @see android.inputmethodservice.Keyboard#createKeyFromXml(android.content.res
     *      .Resources, android.inputmethodservice.Keyboard.Row, int, int,
     *      android.content.res.XmlResourceParser)
     */
    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
	    XmlResourceParser parser) {
	Key key = new LatinKey(res, parent, x, y, parser);
	// Only the first code of each key decides whether it is tracked.
	if (key.codes[0] == KEYCODE_ENTER) {
	    m_keyEnter = key;
	} else if (key.codes[0] == KEYCODE_SPACE) {
	    m_keySpace = key;
	} else if (key.codes[0] == KEYCODE_SPECIAL) {
	    m_keySpecial = key;
	}
	return key;
    }

    /**
     * Updates the enter key according to the IME action of the editor.
     */
    public void setImeOptions(Resources res, EditorInfo attribute) {
	// Text actions clear the icons and show a label; search and every other action show an icon
	// and clear the label, so the key never keeps both from an earlier editor.
	if (m_keyEnter != null) {
	    switch (SoftKeyboard.getOptionAction(attribute)) {
	    case EditorInfo.IME_ACTION_GO:
		m_keyEnter.iconPreview = null;
		m_keyEnter.icon = null;
		m_keyEnter.label = res.getText(R.string.keyboard_key_go);
		break;
	    case EditorInfo.IME_ACTION_NEXT:
		m_keyEnter.iconPreview = null;
		m_keyEnter.icon = null;
		m_keyEnter.label = res.getText(R.string.keyboard_key_next);
		break;
	    case EditorInfo.IME_ACTION_DONE:
		m_keyEnter.iconPreview = null;
		m_keyEnter.icon = null;
		m_keyEnter.label = res.getText(R.string.keyboard_key_done);
		break;
	    case EditorInfo.IME_ACTION_SEND:
		m_keyEnter.iconPreview = null;
		m_keyEnter.icon = null;
		m_keyEnter.label = res.getText(R.string.keyboard_key_send);
		break;
	    case EditorInfo.IME_ACTION_SEARCH:
		m_keyEnter.iconPreview = res
			.getDrawable(R.drawable.sym_keyboard_feedback_search);
		m_keyEnter.icon = res.getDrawable(R.drawable.sym_keyboard_search);
		m_keyEnter.label = null;
		break;
	    default:
		m_keyEnter.iconPreview = res
			.getDrawable(R.drawable.sym_keyboard_feedback_return);
		m_keyEnter.icon = res.getDrawable(R.drawable.sym_keyboard_return);
		m_keyEnter.label = null;
		break;
	    }
	}
    }

    static class LatinKey extends Keyboard.Key {

	public LatinKey(Resources res, Keyboard.Row parent, int x, int y,
		XmlResourceParser parser) {
	    super(res, parent, x, y, parser);
	    // An empty popupCharacters string means there are no popup characters, so popupResId is
	    // cleared to 0 and no popup keyboard is attached.
	    if (this.popupCharacters != null
		    && this.popupCharacters.length() == 0) {
		// If there is a keyboard with no keys specified in
		// popupCharacters
		this.popupResId = 0;

	    }
	}

	/**
	 * Overriding this method so that we can reduce the target area for the
	 * key that closes the keyboard.
	 */
	@Override
	public boolean isInside(int x, int y) {
	    // For the cancel key the touch is tested 10 pixels higher than where it lands, shifting
	    // its target area down. For example, a touch 5 pixels below the key's top is tested 5
	    // pixels above it and misses.
	    return super.isInside(x, codes[0] == Keyboard.KEYCODE_CANCEL ? y - 10 : y);
	}
    }
}
