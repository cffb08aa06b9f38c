/*
 * An abstract activity for editing one datasource's settings in a given direction. The direction
 * and type come from intent extras, or from saved state if present. The TO comes from an extra, or
 * otherwise from what Configuration has stored. Subclasses build the form with createFormView and
 * read it back with updateDataFromUI. OK saves through Configuration.saveDatasourceTO and returns
 * the TO as the result, and Cancel returns RESULT_CANCELED.
 */
package com.milerio.datareader.android.getblue;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.milerio.android.commons.MessageBox;
import com.milerio.android.google.auth.AbstractAuthActivity;
import com.milerio.datareader.android.service.DatasourceTO;

public abstract class DatasourceEdit<T extends DatasourceTO> extends
		AbstractAuthActivity {
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_INPUT = "input";
	public static final String EXTRA_DATASOURCE = "to";

	private Configuration configuration;
	private boolean isInput;
	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Bundle bundle = getIntent().getExtras();

		this.configuration = new Configuration(this);
		// The intent must carry extras; a null bundle would throw here.
		this.isInput = bundle.getBoolean(EXTRA_INPUT);
		this.type = bundle.getString(EXTRA_TYPE);
		T to = bundle.getParcelable(EXTRA_DATASOURCE);

		// Saved state, when present, replaces the direction and type taken from the intent; the TO
		// extra is not affected.
		loadInstanceState(savedInstanceState);
		if (to == null) {
			// The stored fallback may also be null, so createFormView must accept a null TO.
			to = (T) configuration.getDatasourceTO(this.type, this.isInput);
		}

		LayoutInflater li = LayoutInflater.from(this);
		RelativeLayout contentView = new RelativeLayout(this);

		// Buttons layout
		View buttons = li.inflate(R.layout.datasource_edit_buttons, null,
				false);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Pins the OK and Cancel buttons to the bottom of the screen.
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		contentView.addView(buttons, lp);

		// Form layout (ScrollView if doesn't contains the BluetoothDeviceList)
		View form = createFormView(li, to);
		if (form.findViewById(R.id.bluetooth_devices_list) == null) {
			ScrollView scroll = new ScrollView(this);
			scroll.addView(form);
			form = scroll;
		}
		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		// Places the form between the top and the buttons; this relies on the inflated button
		// layout's root having an id.
		lp.addRule(RelativeLayout.ABOVE, buttons.getId());
		contentView.addView(form, lp);

		// Set content view
		super.setContentView(contentView);

		// Set button callbacks
		Button btnOk = (Button) buttons
				.findViewById(R.id.datasource_edit_buttons_btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSaving();
			}
		});

		Button btnCancel = (Button) buttons
				.findViewById(R.id.datasource_edit_buttons_btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears any progress indicator left showing when the activity returns to the foreground.
		this.setProgressBarIndeterminateVisibility(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only direction and type are kept; unsaved form edits are left to the views' own state
		// handling.
		outState.putBoolean(EXTRA_INPUT, this.isInput);
		outState.putString(EXTRA_TYPE, this.type);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		loadInstanceState(savedInstanceState);
	}

	/**
	 * Returns true only when a bundle was supplied and its values were copied.
	 */
	private boolean loadInstanceState(Bundle savedInstanceState) {
		boolean loaded = false;
		if (savedInstanceState != null) {
			this.isInput = savedInstanceState.getBoolean(EXTRA_INPUT);
			this.type = savedInstanceState.getString(EXTRA_TYPE);
			loaded = true;
		}
		return loaded;
	}

	protected boolean isInputDatasource() {
		return this.isInput;
	}

	/**
	 * If updateDataFromUI returns null, nothing is saved and the activity stays open, which lets a
	 * subclass reject invalid input. A failed save shows an error alert and also keeps the
	 * activity open.
	 */
	protected void closeSaving() {
		T to = updateDataFromUI();
		if (to != null) {
			Log.i("GetBlue Demo", "Saving datasource " + this.type
					+ (this.isInput ? " as input" : " as output"));
			boolean saved = configuration.saveDatasourceTO(this.type,
					this.isInput, to);
			if (saved) {
				Intent intent = new Intent();
				// The saved TO is returned under the same key used to pass one in, so a caller can
				// reuse it for the next edit.
				intent.putExtra(DatasourceEdit.EXTRA_DATASOURCE, to);
				this.setResult(RESULT_OK, intent);
				finish();
			} else {
				MessageBox.createAlert(this,
						getString(R.string.application_error_fatal)).show();
			}
		}
	}

	protected abstract View createFormView(LayoutInflater li, T to);

	protected abstract T updateDataFromUI();

	/**
	 * The authentication hooks supply no account or scope, and the account-change and result
	 * callbacks add nothing to the superclass.
	 */
	@Override
	public String AccountName() {
		return null;
	}

	@Override
	public String AuthScope() {
		return null;
	}

	@Override
	public void onAccountChanged(String newAccountName) {
	}

	@Override
	public void onAuthError(String message) {
		super.onAuthError(message);
	}

	@Override
	public void onAuthSuccess(String authToken) {
		super.onAuthSuccess(authToken);
	}
}
