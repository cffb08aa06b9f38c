/*
 * Edits a file data source: createFormView fills a file-name field and two checkboxes from an
 * existing FileSourceTO or with defaults, and updateDataFromUI reads them back into a new
 * FileSourceTO, validates it and checks the file on disk. A null result from updateDataFromUI
 * means the input was rejected and an alert was already shown. Input and output sources differ
 * only through isInputDatasource: inputs hide the hexadecimal option and need an existing readable
 * file, while outputs need only that an existing file be writable.
 */
package com.milerio.datareader.android.getblue;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;

import com.milerio.android.commons.MessageBox;
import com.milerio.datareader.android.to.FileSourceTO;
import com.milerio.datareader.android.widget.FormCheckBox;
import com.milerio.datareader.android.widget.FormEditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileSourceEdit extends DatasourceEdit<FileSourceTO> {

	/**
	 * Pattern of digits only, so the stamp fits directly into a generated file name.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmss");

	private FormEditText fldFileName;

	private FormCheckBox cbxPlainData;

	private FormCheckBox cbxHexadecimalOutput;

	@Override
	protected View createFormView(LayoutInflater li, FileSourceTO to) {

		View res = li.inflate(R.layout.filesource_edit, null, true);

		this.fldFileName = (FormEditText) res.findViewById(R.id.filesource_edit_filename);
		this.cbxPlainData = (FormCheckBox) res.findViewById(R.id.filesource_edit_plain_data);
		this.cbxHexadecimalOutput = (FormCheckBox) res.findViewById(R.id.filesource_edit_hexadecimal_output);

		// Hexadecimal output applies only to output sources, so the box is hidden for inputs.
		if (super.isInputDatasource())
			this.cbxHexadecimalOutput.setVisibility(View.GONE);

		if (to == null) {
			this.fldFileName.setText(getExampleFile());
			this.cbxPlainData.setChecked(true);
			this.cbxHexadecimalOutput.setChecked(false);
		} else {
			this.fldFileName.setText(to.getFileName());
			// The checkbox shows the inverse of hasPlainData, and updateDataFromUI inverts it
			// back, so both places must change together.
			this.cbxPlainData.setChecked(!to.hasPlainData());
			this.cbxHexadecimalOutput.setChecked(to.isHexadecimalOutput());
		}

		return res;
	}

	private String getExampleFile() {
		return getExampleFile(this, (super.isInputDatasource() ? "input" : "output"));
	}

	/**
	 * Builds external storage, then the app title folder, then fileName plus a dash, a 14-digit
	 * timestamp and ".txt"; the file itself is not created here.
	 */
	public static String getExampleFile(Context ctx, String fileName) {
		StringBuffer buff = new StringBuffer();
		buff.append(Environment.getExternalStorageDirectory());
		buff.append(File.separator);
		buff.append(MessageBox.getTitle(ctx));
		buff.append(File.separator);
		buff.append(fileName + '-');
		buff.append(SDF.format(Calendar.getInstance().getTime()));
		buff.append(".txt");

		return buff.toString();
	}

	@Override
	protected FileSourceTO updateDataFromUI() {
		String text = this.fldFileName.getText().toString();
		FileSourceTO to = new FileSourceTO();
		to.setName(text);
		to.setFileName(text);
		to.setInput(super.isInputDatasource());
		to.setPlainData(!this.cbxPlainData.isChecked());
		to.setHexadecimalOutput(this.cbxHexadecimalOutput.isChecked());

		if (!to.validate()) {
			MessageBox.createAlert(this, getString(R.string.filesource_edit_msg_error)).show();

			// Only an empty name gets a fresh default; other invalid text stays for the user to
			// correct.
			if (text == null || text.length() == 0)
				this.fldFileName.setText(getExampleFile());

			to = null;
		} else {
			File file = new File(to.getFileName());

			// Inputs must already exist and be readable; outputs may be absent, but if present
			// they must be writable.
			if (super.isInputDatasource())
				if (!file.exists()) {
					MessageBox.createAlert(this, getString(R.string.filesource_edit_msg_error_file_not_found)).show();
					return null;
				} else if (!file.canRead()) {
					MessageBox.createAlert(this, getString(R.string.filesource_edit_msg_error_file_not_readable)).show();
					return null;
				} else;

			else if (file.exists() && !file.canWrite()) {
				MessageBox.createAlert(this, getString(R.string.filesource_edit_msg_error_file_not_writeable)).show();
				return null;
			}

			// The name becomes the absolute path, so a relative entry is shown in full.
			to.setName(file.getAbsolutePath());
		}

		return to;
	}

}
