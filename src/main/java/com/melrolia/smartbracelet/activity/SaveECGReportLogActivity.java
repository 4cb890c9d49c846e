/*
 * Saves an ECG report text, received as an intent extra, to a .txt file in a SmartBracelet folder
 * at the root of external storage. The file name is proposed from the report's time string and can
 * be edited before saving. A failed save shows a toast and keeps the screen open; a successful
 * save or cancel closes it.
 */
package com.melrolia.smartbracelet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.smartbracelet.BaseActivity;
import com.jallania.WMe2.R;

import java.io.File;
import java.io.FileOutputStream;

public class SaveECGReportLogActivity extends BaseActivity {

	private final String TAG = "SaveECGReportLogActivity";
	Button mSaveBtn, mCanceBtn;
	EditText mSaveECGName;
	TextView mSaveECGTitleTV;
	private String mECGReportTime;
	private String mReportString;
	private String mNameString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.save_ecgreport);

		Intent i = getIntent();
		if (i != null) {
			mECGReportTime = i.getStringExtra("ecgreport_time");
			mReportString = i.getStringExtra("ecgreport_string");

		}

		// Requires a non-null "ecgreport_time" extra that still has at least 12 characters once
		// separators are stripped.
		mNameString = timeStringToString(mECGReportTime);

		mSaveECGTitleTV = (TextView) findViewById(R.id.save_ecg_title);
		mSaveECGName = (EditText) findViewById(R.id.save_ecg_name);
		mSaveECGName.setText(mNameString);

		mSaveBtn = (Button) findViewById(R.id.save_ecgreport);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (saveECGReportFileToPhone()) {
					finish();
				} else {
					Toast.makeText(SaveECGReportLogActivity.this, R.string.save_ecgreport_fail,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		mCanceBtn = (Button) findViewById(R.id.cancel_ecgreport);
		mCanceBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private String timeStringToString(String ECGReportTime) {
		StringBuilder sb = new StringBuilder();
		sb.append("ECG_");
		// Strips colons, spaces and hyphens and keeps the first 12 characters. A time in the form
		// yyyy-MM-dd HH:mm:ss therefore keeps year through minute and drops the seconds, giving
		// "ECG_yyyyMMddHHmm-".
		sb.append(ECGReportTime.replace(":", "").replace(" ", "")
				.replace("-", "").substring(0, 12));
		sb.append("-");
		return sb.toString();
	}

	/**
	 * An existing file of the same name is overwritten. Returns false on any exception, and the
	 * screen stays open.
	 */
	private boolean saveECGReportFileToPhone() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
			sb.append(File.separator);
			sb.append("SmartBracelet");
			sb.append(File.separator);

			String pathName = sb.toString();
			Log.i(TAG, "pathName=" + pathName);

			StringBuilder builder = new StringBuilder();
			builder.append(mSaveECGName.getText().toString());
			builder.append(".txt");
			String filename = builder.toString();
			File path = new File(pathName);
			File file = new File(pathName + filename);
			if (!path.exists()) {
				Log.i(TAG, "!path.exists()");
				// mkdir creates only the last folder level and its result is not checked. A folder
				// that still does not exist then makes createNewFile or the stream throw, which
				// becomes a false return.
				path.mkdir();
			}
			if (!file.exists()) {
				Log.i(TAG, "!file.exists()");
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// Encodes with the platform default charset. A null report string throws here, and
				// the save reports failure.
				byte[] bytes = mReportString.getBytes();
				fos.write(bytes);
			} finally {
				fos.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
