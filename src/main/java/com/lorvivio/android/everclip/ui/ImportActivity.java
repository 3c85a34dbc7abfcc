/*
 * Lists the backup file names found in the EverClip/.backup folder on external storage and imports
 * the chosen one into the clip database. GetBackupFilesTask reads the names in the background and
 * fills a single-choice list, and enables OK only when at least one name is found. Tapping a row
 * stores its name, and OK runs ImportTask, which shows a progress dialog, parses the file with
 * Gson into ExportData, and inserts each clip through DbManager. The activity closes only after a
 * successful import.
 */
package com.lorvivio.android.everclip.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.provider.DbManager;
import com.lorvivio.android.everclip.provider.ExportData;
import com.lorvivio.android.util.AndroidUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ImportActivity extends AbstractDialogActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	ListView	mListView;
	View		mEmptyView;
	Button		mOkButton;

	/**
	 * Stays null until a row is tapped, and OK does nothing while it is null.
	 */
	String		mSelectedItem	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.txt_import);
		setContentView(R.layout.backup_import);

		mListView = (ListView) findViewById(android.R.id.list);
		mEmptyView = findViewById(android.R.id.empty);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(this);

		mOkButton = (Button) findViewById(R.id.ok);
		// OK stays disabled until the background task finds at least one backup name.
		mOkButton.setEnabled(false);
		mOkButton.setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		new GetBackupFilesTask().execute();
	}

	private class GetBackupFilesTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Filled on the background thread and read in onPostExecute on the UI thread, after the
		 * work has finished.
		 */
		public ArrayList<String>	newList	= new ArrayList<String>();

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// find items

			File backup;
			try
			{
				String state = Environment.getExternalStorageState();
				// An unmounted card throws here and the exception is caught below, so the list
				// stays empty, the empty view shows, and OK stays disabled.
				if (!Environment.MEDIA_MOUNTED.equals(state)) throw new IOException("Cannot access external storage: not mounted");

				backup = new File(Environment.getExternalStorageDirectory(), "/EverClip/.backup/");

				if (backup.exists())
				{
					File[] names = backup.listFiles();

					for (int i = 0; i < names.length; i++)
					{
						// Only bare names are kept; importData rebuilds the full path from the
						// same folder.
						newList.add(names[i].getName());
					}
				}
			}
			catch (Exception e)
			{
				// no backups listed
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (newList.size() > 0)
			{
				String[] data = newList.toArray(new String[newList.size()]);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(ImportActivity.this, android.R.layout.simple_list_item_single_choice, data);
				mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				mListView.setAdapter(adapter);

				mOkButton.setEnabled(true);
			}
		}
	}

	private class ImportTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			// The last argument false makes the dialog non-cancelable, so the user cannot dismiss
			// it while the import runs.
			mBusy = ProgressDialog.show(ImportActivity.this, null, getText(R.string.msg_loading), true, false);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String filename = params[0];
			// Stays false when importData throws; the exception's message is shown as a toast
			// instead.
			Boolean ok = false;

			try
			{
				ok = importData(filename);
			}
			catch (Exception e)
			{
				AndroidUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
			}

			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
			// On failure the activity stays open so that another file can be chosen.
			if (result) finish();
		}
	}

	private boolean importData(String filename) throws IOException
	{
		Context context = getApplicationContext();

		File backup = new File(Environment.getExternalStorageDirectory(), "/EverClip/.backup/");
		if (!backup.exists()) throw new IOException("File not found");

		backup = new File(backup, filename);
		if (!backup.exists()) throw new IOException("File not found");

		// read items from file

		FileReader r = null;
		ExportData importData = null;
		try
		{
			Gson gson = new Gson();
			r = new FileReader(backup);
			importData = gson.fromJson(r, ExportData.class);
		}
		finally
		{
			// Closed in finally, so the reader is released even when parsing throws.
			if (r != null) r.close();
		}

		// A null result or an empty item list returns false with a toast, so ImportTask leaves the
		// activity open.
		if (importData == null)
		{
			AndroidUtils.showToast(context, "Import fails: " + backup.getAbsolutePath());
			return false;
		}

		if (importData.items == null || importData.items.size() == 0)
		{
			AndroidUtils.showToast(context, "No data to import.");
			return false;
		}

		// insert items in db

		DbManager db = DbManager.newInstance(context);
		for (Clip clip : importData.items)
		{
			// The boolean clipped flag becomes CLIPPED_TRUE when set and CLIPPED_UNKNOWN
			// otherwise; the clip's own fields are passed through, but no id is passed.
			db.insertClip(clip.type, clip.title, clip.content, clip.stream, clip.time, clip.clipped ? Clip.CLIPPED_TRUE : Clip.CLIPPED_UNKNOWN);
		}

		return true;
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.cancel:
				finish();
				break;

			case R.id.ok:
				if (mSelectedItem != null) new ImportTask().execute(mSelectedItem);
				break;

			default:
				break;
		}

	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The adapter holds plain strings, so this is the backup file name later handed to
		// ImportTask.
		mSelectedItem = (String) parent.getItemAtPosition(position);
	}

	/**
	 * Set in ImportTask.onPreExecute and dismissed in its onPostExecute.
	 */
	protected ProgressDialog	mBusy;
}
