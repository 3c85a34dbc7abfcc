/*
 * Confirmation dialog that exports every stored clip as JSON to a timestamped backup file on
 * external storage. OK starts ExportTask, which shows a non-cancelable progress dialog and runs
 * exportData off the main thread. The task closes the activity only if the export succeeded.
 * Cancel just closes it.
 */
package com.lorvivio.android.everclip.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.google.gson.Gson;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.provider.DbManager;
import com.lorvivio.android.everclip.provider.ExportData;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.IOUtilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ExportActivity extends AbstractDialogActivity implements View.OnClickListener {
	
	protected ProgressDialog mBusy;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.txt_export);
		setContentView(R.layout.backup_export);
		
		findViewById(R.id.ok).setOnClickListener(this);
		
		findViewById(R.id.cancel).setOnClickListener(this);
	}
	
	private boolean exportData() throws IOException {
		
		Context context = getApplicationContext();
		
		// This mount failure is thrown to the caller rather than caught below; ExportTask catches
		// it and shows its message.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException("Cannot access external storage: not mounted");
		}

		try {
			
			DbManager dbManager = DbManager.newInstance(context);
			
			List<Clip> list = dbManager.getClips();
			// A null or empty list reports no data and returns false, so the dialog stays open.
			if (list == null || list.size() == 0) {
				AndroidUtils.showToast(context, "No data");
				return false;
			}
			
			// write data 
			Gson gson = new Gson();
			String json = gson.toJson(new ExportData(list));

			// write to file .backup
			Date date = new Date(System.currentTimeMillis());
			// The timestamp is 14 digits: year, month, day, 24-hour hour, minute and second, so
			// the names sort by export time. The file name is "ec_" plus those digits plus
			// ".backup".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String timestamp = sdf.format(date);
			String filename = "ec_" + timestamp + ".backup";

			IOUtilities.writeContent(Environment.getExternalStorageDirectory() + "/EverClip/.backup/", filename, json);
			AndroidUtils.showToast(context, "Export to " + filename);
			
			return true;
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			AndroidUtils.showToast(context, "Error: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			AndroidUtils.showToast(context, "Error: " + e.getMessage());
		}
		
		return false;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.cancel:
				finish();
				break;
			case R.id.ok:
				new ExportTask().execute();
				break;
		}
	}
	
	private class ExportTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			mBusy = ProgressDialog.show(ExportActivity.this, null, getText(R.string.msg_loading), true, false);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// A false result from exportData or a thrown IOException keeps the activity open; only
			// true closes it in onPostExecute.
			boolean ok = true;
			try {
				ok = exportData();
			} catch (IOException e) {
				AndroidUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
				ok = false;
			}
			return ok;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the main thread, where the progress dialog can be dismissed.
			if (mBusy != null && mBusy.isShowing()) {
				mBusy.dismiss();
			}
			
			if (result) {
				finish();
			}
		}
	}
}
