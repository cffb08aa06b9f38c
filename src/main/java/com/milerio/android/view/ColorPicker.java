/*
 * Builds an ARGB color editor from an inflated layout where each of four channels pairs a numeric
 * EditText with a SeekBar limited to 0–255. Each channel's ComponentListener keeps its integer
 * value and keeps the two widgets in step: a slider drag writes the text, and every text change
 * parses it, moves the slider and repaints the preview label. The host shows getView() and reads
 * getColor() or getColorText().
 */
package com.milerio.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milerio.android.commons.R;

public class ColorPicker {

	private TextView preview;

	private View content;

	private ComponentListener[] components;

	public ColorPicker(Context context) {

		LayoutInflater inflater = LayoutInflater.from(context);

		content = inflater.inflate(R.layout.commons_color_picker, null, false);

		// Channels are ordered alpha, red, green, blue; getColor, getColorText and setColor all
		// index the array that way.
		components = new ComponentListener[4];
		components[0] = new ComponentListener(R.id.alpha_value, R.id.alpha_seekbar);
		components[1] = new ComponentListener(R.id.red_value, R.id.red_seekbar);
		components[2] = new ComponentListener(R.id.green_value, R.id.green_seekbar);
		components[3] = new ComponentListener(R.id.blue_value, R.id.blue_seekbar);

		// This lookup follows channel construction safely because listeners are attached after
		// each initial setValue, so no callback reaches the preview first.
		preview = (TextView) content.findViewById(R.id.preview);

		// Paints the start state: alpha 255 and the other channels 0 give "#FF000000", opaque
		// black.
		onComponentChanged(null);
	}

	public View getView() {
		return content;
	}

	public int getColor() {
		return Color.argb(components[0].value, components[1].value, components[2].value, components[3].value);
	}

	/**
	 * Formats as #AARRGGBB in uppercase hex, e.g. values 255, 255, 0, 0 give "#FFFF0000".
	 */
	public String getColorText() {
		return String.format("#%02X%02X%02X%02X", components[0].value, components[1].value, components[2].value,
				components[3].value);
	}

	/**
	 * Parsing happens before the first setValue, so a string that Color.parseColor rejects returns
	 * false with every channel unchanged.
	 */
	public boolean setColor(String value) {
		
		boolean result;
		
		try {
			int color = Color.parseColor		(value);
			// Passing false writes the text field; its watcher then calls setValue with true,
			// which repaints the preview, once per channel.
			components[0].setValue(Color.alpha(color), false);
			components[1].setValue(Color.red(color), false);
			components[2].setValue(Color.green(color), false);
			components[3].setValue(Color.blue(color), false);
			
			result = true;
		}
		catch (Throwable e) {
			result = false;
		}
		
		return result;
	}

	private void onComponentChanged(ComponentListener cl) {

		preview.setText(getColorText());
		preview.setBackgroundColor(getColor());
	}

	private class ComponentListener implements TextWatcher, SeekBar.OnSeekBarChangeListener {

		private EditText editText;

		private SeekBar seekBar;

		private int value;

		public ComponentListener(int editTextId, int seekBarId) {

			editText = (EditText) content.findViewById(editTextId);

			seekBar = (SeekBar) content.findViewById(seekBarId);
			seekBar.setMax(255);

			setValue(-1, false);

			seekBar.setOnSeekBarChangeListener(this);
			editText.addTextChangedListener(this);
		}

		/**
		 * False comes from code and rewrites the text; true comes from the text watcher and only
		 * repaints, since rewriting the field there would re-enter the watcher.
		 */
		private void setValue(int value, boolean fromUser) {
			// out-of-range values fall back to opaque alpha or zero color component
			if (value < 0 || value > 255) {
				if (editText.getId() == R.id.alpha_value) {
					value = 255;
				} else {
					value = 0;
				}
			}
			this.value = value;
			// This reaches onProgressChanged with fromUser false, which ignores it, so nothing
			// loops back into the text.
			seekBar.setProgress(this.value);
			if (fromUser) {
				onComponentChanged(this);
			} else {
				editText.setText(String.valueOf(this.value));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// An empty field counts as 0; non-integer text becomes -1, which setValue replaces,
			// e.g. "abc" in the alpha field gives 255.
			int value = 0;
			try {
				if (s.length() > 0) {
					value = Integer.parseInt(s.toString());
				}
			} catch (NumberFormatException e) {
				value = -1;
			}
			setValue(value, true);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The text change made here runs afterTextChanged, which stores the progress and
			// repaints.
			if (fromUser) {
				editText.setText(String.valueOf(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

}
