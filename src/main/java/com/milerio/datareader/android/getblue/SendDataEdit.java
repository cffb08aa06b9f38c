/*
 * Lets the user type data to send, pick how the text is turned into bytes, and reuse earlier
 * entries from a history dialog. onCreate reads the start extras, builds the history adapter and
 * dialog, and fills the editor. The send button converts the text through saveDataToHistory, adds
 * it to the shared DataHistoryTO and returns the bytes, the destination and the updated history to
 * the caller as the activity result. Picking a history item goes back through setDataHistory,
 * which restores both the text and the conversion mode.
 */
package com.milerio.datareader.android.getblue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.milerio.android.commons.MessageBox;
import com.milerio.android.commons.Utils;
import com.milerio.datareader.android.to.DataHistoryTO;

import java.text.ParseException;

/**
 * Activity used to edit the data to send to the connected datasource.
 */
public class SendDataEdit extends Activity implements View.OnClickListener {

	/**
	 * Destination codes carried under EXTRA_SEND; onClick returns SEND_DATASOURCE when isInput is
	 * set and SEND_FORWARDING otherwise.
	 */
	public static final int SEND_DATASOURCE = 1;
	public static final int SEND_FORWARDING = 2;
	public static final int SEND_ALL = 3;
	
	/**
	 * The same keys are used to read the starting extras and to build the result intent.
	 */
	public static final String EXTRA_SEND = "sendTo";
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_DATA_HISTORY = "dataHistory";
	public static final String EXTRA_IS_INPUT = "isInput";
	
	/**
	 * Comes from EXTRA_IS_INPUT and only decides which destination code is returned.
	 */
	private boolean isInput = false;
	
	private EditText fldEditor;
	private Spinner  lbxType;
	
	private Button btnSend;
	private Button btnHistory;
	private DataHistoryList dataHistoryList;
	private Dialog dlg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.send_data_edit);
		super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		DataHistoryTO dataHistoryTO = null;
		//Get the current parameters
		String  newCommand = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			dataHistoryTO = extras.getParcelable(EXTRA_DATA_HISTORY);
			extras.getInt(EXTRA_SEND, SEND_ALL);
			newCommand = extras.getString(EXTRA_DATA);
			isInput = extras.getBoolean(EXTRA_IS_INPUT);
		}
		// An empty history lets the adapter, the size checks and the later add work when the
		// caller passed none.
		if (dataHistoryTO == null) {
			dataHistoryTO = new DataHistoryTO();
		}

		//Create the adapter for the history list
		this.dataHistoryList = new DataHistoryList(this, dataHistoryTO);
		
		//Bind the GUI 
		fldEditor = (EditText) super.findViewById(R.id.send_data_edit_editor);
		lbxType = (Spinner) super.findViewById(R.id.send_data_edit_mode);
		
		btnHistory = (Button) super.findViewById(R.id.send_data_edit_btn_history);
		btnHistory.setOnClickListener(this);
		// With no history the dialog would only show an empty list, so the button starts disabled.
		btnHistory.setEnabled(dataHistoryTO.size() > 0);

		btnSend = (Button) super.findViewById(R.id.send_data_edit_send);
		btnSend.setOnClickListener(this);
		btnSend.setEnabled(true);
		
		//Data history dialog
		dlg = new Dialog(this);
		dlg.setTitle(MessageBox.getTitle(this));
		dlg.setContentView(R.layout.data_history_list);
		dlg.setCancelable(true);
		
		ListView lw = (ListView) dlg.findViewById(R.id.data_history_list);
		lw.setAdapter(dataHistoryList);
		
		//Select a history item on click
		lw.setOnItemClickListener(dataHistoryList);
		
		//Set the editor with the new data
		if (newCommand != null) {
			fldEditor.setText(newCommand);
		} else if (dataHistoryTO.size() > 0) {
			setDataHistory(dataHistoryTO.getFirst());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		fldEditor.requestFocus();
	}
	
	/**
	 * Restores a history entry: modes 0, 1 and 2 map to the same spinner positions, and any other
	 * mode passes -1.
	 */
	private void setDataHistory(DataHistoryTO.Item d) {
		fldEditor.setText(d.getData());
		
		//Map the data mode to the spinner position
		int index;
		switch (d.getMode()) {
		case 0:  index = 0; break;
		case 1:  index = 1; break;
		case 2:  index = 2; break;
		default: index = -1;
		}
		lbxType.setSelection(index);
	}
	
	@Override
	public void onClick(View v) {
		// Any click other than the history button comes from btnSend.
		if (v == btnHistory) {
			dlg.show();
			
		} else {
			// Null means the text could not be converted or no mode is selected, and the activity
			// stays open for correction.
			byte[] data = saveDataToHistory();
			if (data != null) {
				//Return the bytes to send and the updated history
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DATA, data);
				intent.putExtra(EXTRA_SEND, isInput ? SEND_DATASOURCE : SEND_FORWARDING);
				// The cast selects the Parcelable overload of putExtra, matching the getParcelable
				// read in onCreate.
				intent.putExtra(EXTRA_DATA_HISTORY, (Parcelable)dataHistoryList.dataHistoryTO);
				
				setResult(RESULT_OK, intent);
				
				finish();
			}
		}
	}
	
	/**
	 * Converts the editor text according to the spinner position: 0 sends the raw string bytes in
	 * the platform charset, 1 parses it as hexadecimal, and 2 expands escape sequences before
	 * taking the bytes. A ParseException shows an alert with the error offset and yields null.
	 * Only a successful conversion is added to the history, together with the mode index, so that
	 * setDataHistory can later restore the same mode.
	 */
	public byte[] saveDataToHistory() {
		byte[] res;
		String old = fldEditor.getText().toString();
		if (old == null) {
			res = null;
			
		} else {
			int index = 0;
			try {
				switch (lbxType.getSelectedItemPosition()) {
				case 0:
					index = 0;
					res = old.getBytes();
					break;
					
				case 1:
					index = 1;
					res = Utils.parseHexdecimal(old);
					break;
					
				case 2:
					index = 2;
					res = Utils.parseEscapeSequence(old).getBytes();
					break;
					
				default:
					// With no selected mode, nothing is converted and nothing is stored in the
					// history.
					return null;
				}
				
			} catch (ParseException ex) {
				res = null;
				MessageBox.createAlert(this,  this.getString(R.string.send_data_edit_msg_invalid_text, ex.getErrorOffset())).show();
			}
			if (res != null) {
				dataHistoryList.dataHistoryTO.add(null, index, old);
			}
			
		}
		return res;
	}

	/**
	 * The DataHistoryTO is the adapter's backing list, so entries added in saveDataToHistory are
	 * the ones returned in the result. The adapter also handles clicks on list items.
	 */
	private class DataHistoryList extends ArrayAdapter<DataHistoryTO.Item> implements AdapterView.OnItemClickListener {
		private LayoutInflater layoutInflater;
		private DataHistoryTO dataHistoryTO;
		
		public DataHistoryList(Context context, DataHistoryTO dataHistoryTO) {
			super(context,  R.layout.data_history_list_item, dataHistoryTO);
			this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.dataHistoryTO = dataHistoryTO;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataHistoryTO.Item item = super.getItem(position);
			// A recycled row is reused; a new one is inflated only when the list offers none.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.data_history_list_item, parent, false);
			}
			
			//Set the item name and data
			TextView nameView = (TextView) convertView.findViewById(R.id.data_history_list_item_name);
			nameView.setText(item.getName());
			
			TextView dataView = (TextView) convertView.findViewById(R.id.data_history_list_item_data);
			dataView.setText(item.getData());
			
			return convertView;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Loads the clicked entry into the editor and spinner, then closes the dialog.
			DataHistoryTO.Item item = (DataHistoryTO.Item) parent.getItemAtPosition(position);
			setDataHistory(item);
			dlg.dismiss();
		}

	}
}
