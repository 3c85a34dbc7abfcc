/*
 * Exposes one SQLite table of clips through a content provider, matching URIs to the clip list, a
 * single clip by numeric id, or control actions that reopen the database, run raw SQL, or begin,
 * mark and end a transaction. Queries, inserts, updates and deletes all get their database from
 * the inner open helper, and changes that touch rows notify observers. Control URIs are sent
 * through query() and return null; the transaction ones must be called in begin, success, end
 * order on the same helper.
 */
package com.lorvivio.android.everclip.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lorvivio.android.everclip.Prefs;
import com.lorvivio.android.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DbProvider extends ContentProvider {

	/**
	 * Replaced wholesale when the reconnect URI is queried, so later calls open fresh database
	 * handles.
	 */
	private ReaderOpenHelper openHelper;
	
	public static final String DATABASE_NAME = "clipboard.db";
	/**
	 * Stamped onto the external database after create or upgrade; a stored version of 0 triggers
	 * onCreate and any other mismatch triggers onUpgrade.
	 */
	private static final int DATABASE_VERSION = 3;

	public static final int LIMIT_ITEM_LIST = 50;
	
	private static final String AUTHORITY = "com.lorvivio.android.everclip.provider";

	public static final String TAG = "ReaderProvider";

	public static final String URI_PREFIX = "content://" + AUTHORITY;
	public static final String ITEM_CONTENT_URI_NAME = URI_PREFIX + "/clips";
	public static final String RECONNECT_DB_URI_NAME = URI_PREFIX + "/reconnect_db";
	public static final String RAW_QUERY_URI_NAME = URI_PREFIX + "/raw_query";
	public static final String BEGIN_TXN_URI_NAME = URI_PREFIX + "/begin_txn";
	public static final String SUCCESS_TXN_URI_NAME = URI_PREFIX + "/success_txn";
	public static final String END_TXN_URI_NAME = URI_PREFIX + "/end_txn";

	public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.com.lorvivio.android.everclip.provider";
	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.com.lorvivio.android.everclip.provider";

	public static final Uri URI_DB_RECONNECT = Uri.parse(RECONNECT_DB_URI_NAME);
	public static final Uri URI_RAW_QUERY = Uri.parse(RAW_QUERY_URI_NAME);
	public static final Uri URI_TXN_BEGIN = Uri.parse(BEGIN_TXN_URI_NAME);
	public static final Uri URI_TXN_SUCCESS = Uri.parse(SUCCESS_TXN_URI_NAME);
	public static final Uri URI_TXN_END = Uri.parse(END_TXN_URI_NAME);

	private static final int UM_RECONNECT_DB = 4;
	private static final int UM_RAW_QUERY = 5;
	private static final int UM_BEGIN_TXN = 1;
	private static final int UM_SUCCESS_TXN = 2;
	private static final int UM_END_TXN = 3;
	private static final int UM_ITEM_ID = 10;
	private static final int UM_ITEMS = 11;
	
	public static final String DB_LOCATION_LOCAL = "local";
	public static final String DB_LOCATION_SDCARD = "sdcard";
	public static final String DATABASE_LOCATION = DB_LOCATION_LOCAL;

	public static final String PATH_EXTERNAL = "EverClip/db";
	public static final String DATABASE_PATH_EXTERNAL = "/" + PATH_EXTERNAL + "/" + DATABASE_NAME;

	private static final UriMatcher uriMatcher;

	static {
		// "clips/#" only matches a numeric last segment, so a non-numeric id falls to NO_MATCH and
		// each public method raises IllegalArgumentException for it.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(AUTHORITY, "reconnect_db", UM_RECONNECT_DB);
		uriMatcher.addURI(AUTHORITY, "raw_query", UM_RAW_QUERY);
		uriMatcher.addURI(AUTHORITY, "begin_txn", UM_BEGIN_TXN);
		uriMatcher.addURI(AUTHORITY, "success_txn", UM_SUCCESS_TXN);
		uriMatcher.addURI(AUTHORITY, "end_txn", UM_END_TXN);
		uriMatcher.addURI(AUTHORITY, "clips/#", UM_ITEM_ID);
		uriMatcher.addURI(AUTHORITY, "clips", UM_ITEMS);
		uriMatcher.addURI(AUTHORITY, "clips/#", UM_ITEM_ID);
	}

	public static final String VALUE_IDS = "ids";
	public static final String VALUE_SUB_IDS = "subIds";
	
	/**
	 * The index name joins the table and column names: table clips with columns a and b gives
	 * "CREATE INDEX idx_clips_a_b on clips(a, b)", and with create false only the leading keyword
	 * becomes DROP INDEX.
	 */
	static String sqlCreateIndex(String db, String cols[], boolean create) {
		StringBuilder buff = new StringBuilder(128);

		if (create)
			buff.append("CREATE INDEX idx_");
		else
			buff.append("DROP INDEX idx_");
		buff.append(db);
		for (int i = 0; i < cols.length; i++) {
			buff.append("_");
			buff.append(cols[i]);
		}
		buff.append(" on ");
		buff.append(db);
		buff.append("(");

		for (int i = 0; i < cols.length; i++) {
			if (i > 0)
				buff.append(", ");
			buff.append(cols[i]);
		}

		buff.append(")");

		return new String(buff);
	}

	/**
	 * "pinned = ?" becomes "pinned = ? AND _id = ?", and an empty or null selection yields just
	 * "_id = ?"; the id is bound through sqlIdWhereArgs rather than written into the SQL.
	 */
	private static String sqlIdWhere(String taggedItemId, String selection) {
		StringBuilder buff = new StringBuilder(128);

		if (!TextUtils.isEmpty(selection)) {
			buff.append(selection);
			buff.append(" AND ");
		}
		buff.append(BaseColumns._ID);
		buff.append(" = ?");
		return new String(buff);
	}

	// the id argument goes last, matching its placeholder after the caller's selection
	private static String[] sqlIdWhereArgs(String taggedItemId, String[] selectionArgs) {
		List<String> newArgs = new ArrayList<String>();
		String ret[] = null;

		// With args ["1"] and id "7" this returns ["1", "7"]; with null or empty args it returns
		// ["7"].
		if (selectionArgs != null && selectionArgs.length > 0) {
			for (String e : selectionArgs) {
				newArgs.add(e);
			}
			newArgs.add(taggedItemId);
			ret = new String[newArgs.size()];
			ret = newArgs.toArray(ret);
		} else {
			ret = new String[] { taggedItemId };
		}

		return ret;
	}

	/**
	 * Only builds the helper; the database is opened on the first read or write.
	 */
	public boolean onCreate() {
		Context context = getContext();

		openHelper = new ReaderOpenHelper(context);
		return true;
	}

	/**
	 * Only the clip list and single-clip URIs have a MIME type; control URIs throw like unknown
	 * ones.
	 */
	public String getType(Uri uri) {
		String contentType = null;

		switch (uriMatcher.match(uri)) {
		case UM_ITEMS:
			contentType = Clip.CONTENT_TYPE;
			break;
		case UM_ITEM_ID:
			contentType = Clip.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		} // end switch(uriMatcher.match(uri))

		return contentType;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		// The database is opened even for control URIs; a null handle comes from the failed
		// external read-only fallback and makes the provider answer null.
		SQLiteDatabase db = openHelper.getReadableDatabase();
		if (db == null)
			return null;

		int uriMatch = uriMatcher.match(uri);
		// The whole SQL statement comes from selection, and the limit parsing, URI checks and
		// defaults below are skipped.
		if (uriMatch == UM_RAW_QUERY) {
			cursor = db.rawQuery(selection, selectionArgs);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}

		String groupBy = null;
		String having = null;
		String limit = null;

		// a " limit " suffix in the sort order is split off into the limit clause
		if (null != sortOrder) {
			// For "created DESC limit 20" this leaves sortOrder "created DESC" and limit "20"; a
			// bare " limit 20" empties the order to null so the clip-list default applies. Only
			// the lowercase, space-delimited form is recognised.
			int pos = sortOrder.indexOf(" limit ");
			if (pos != -1) {
				int limitLen = " limit ".length();
				limit = sortOrder.substring(pos + limitLen);
				sortOrder = sortOrder.substring(0, pos);
				if (sortOrder.length() == 0)
					sortOrder = null;
			}
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriMatch) {
		case UM_RECONNECT_DB: {
			// The handle fetched above belongs to the helper being closed and is not used here.
			openHelper.close();
			openHelper = new ReaderOpenHelper(getContext());
		}
			return null;

		case UM_BEGIN_TXN: {
			try {
				// Failures are only shown as a toast and the call still returns null, so callers
				// can't tell whether the transaction began.
				db.beginTransaction();
			} catch (Exception e) {
				AndroidUtils.showToast(getContext(), e.getLocalizedMessage() + ": Check your storage.");
			}
		}
			return null;

		case UM_SUCCESS_TXN: {
			// No catch wraps this, so calling it without an open transaction throws to the caller.
			db.setTransactionSuccessful();
		}
			return null;

		case UM_END_TXN: {
			try {
				db.endTransaction();
			} catch (Exception e) {
				AndroidUtils.showToast(getContext(), e.getLocalizedMessage() + ": Check your storage.");
			}
		}
			return null;

		case UM_ITEM_ID: {
			qb.setTables(Clip.TABLE_NAME);
			// Segment 0 is "clips" and segment 1 the id, already limited to digits by the matcher;
			// no default projection, order or limit applies to a single clip.
			qb.appendWhere(BaseColumns._ID + " = " + uri.getPathSegments().get(1));
		}
			break;

		case UM_ITEMS: {
			if (projection == null) {
				projection = Clip.CLIPS_PROJECTION;
			}
			if (sortOrder == null) {
				sortOrder = Clip.DEFAULT_SORT_ORDER;
			}
			if (limit == null) {
				// Without an explicit limit the clip list is capped by the user's item-limit
				// preference.
				final int itemLimit = Prefs.getItemLimit(getContext());
				limit = String.valueOf(itemLimit);
			}
			qb.setTables(Clip.TABLE_NAME);
		}
			break;

		default: {
			throw new IllegalArgumentException("Unknown URI " + uri);
		} // end default
		} // end switch

		cursor = qb.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);

		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	public Uri insert(Uri uri, ContentValues values) {
		String table;
		Uri contentUri;
		int match = uriMatcher.match(uri);

		switch (match) {

		case UM_ITEMS: {
			table = Clip.TABLE_NAME;
			contentUri = Clip.CONTENT_URI;
		}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		} // end switch

		SQLiteDatabase db = openHelper.getWritableDatabase();

		// The table name doubles as the null-column hack; insert returns -1 on failure, which the
		// check below turns into an SQLException.
		long rowId = db.insert(table, table, values);
		if (rowId > 0) {
			Uri newUri = ContentUris.withAppendedId(contentUri, rowId);
			// Observers are notified with the new row's URI, such as clips/42, not the list URI
			// passed in.
			getContext().getContentResolver().notifyChange(newUri, null);
			return newUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Shares one path with update; the false flag selects db.delete and the null values are
	 * ignored.
	 */
	public int delete(Uri uri, String where, String[] whereArgs) {
		return update(uri, null, where, whereArgs, false);
	}

	public int update(Uri uri, ContentValues initialValues, String where, String[] whereArgs) {
		return update(uri, initialValues, where, whereArgs, true);
	}

	/**
	 * For a single-clip URI the id is merged into the caller's where clause and arguments; for the
	 * list URI they pass through unchanged, so a null where affects every row.
	 */
	private int update(Uri uri, ContentValues initialValues, String where, String[] whereArgs, boolean isUpdate) {
		int count = 0;
		String tableName;

		SQLiteDatabase db = openHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case UM_ITEMS:
			tableName = Clip.TABLE_NAME;
			break;
		case UM_ITEM_ID: {
			tableName = Clip.TABLE_NAME;
			where = sqlIdWhere(uri.getPathSegments().get(1), where);
			whereArgs = sqlIdWhereArgs(uri.getPathSegments().get(1), whereArgs);
		}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (isUpdate) {
			count = db.update(tableName, initialValues, where, whereArgs);
		} else {
			count = db.delete(tableName, where, whereArgs);
		}

		// Observers are only notified when at least one row changed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/**
	 * The database lives either at the default app path, handled by the superclass, or at an
	 * external-storage file that this class opens, versions and caches itself in mDatabase.
	 */
	public class ReaderOpenHelper extends SQLiteOpenHelper {
		/**
		 * Decides, for every later open and close, whether the superclass or the external-file
		 * logic is used.
		 */
		private boolean mUseLocalStorage = true;
		private String mDbPathToUse = null;
		/**
		 * Only used for the external file; holds the last successfully opened handle, which may be
		 * read-only.
		 */
		private SQLiteDatabase mDatabase = null;
		/**
		 * Set while opening the external file so a re-entrant open from onCreate, onUpgrade or
		 * onOpen throws IllegalStateException.
		 */
		private boolean mIsInitializing = false;

		public ReaderOpenHelper(Context context) {
			super(context, DbProvider.DATABASE_NAME, null, DbProvider.DATABASE_VERSION);
			mDbPathToUse = context.getDatabasePath(DbProvider.DATABASE_NAME).toString();

			// External storage is chosen only when the location constant is the sdcard value, the
			// media is mounted, and the directory exists and is writable after mkdirs; otherwise
			// the default path is kept.
			if (DbProvider.DATABASE_LOCATION.equals(DbProvider.DB_LOCATION_SDCARD)) {
				String state = Environment.getExternalStorageState();

				if (state.equals(Environment.MEDIA_MOUNTED)) {
					final File appDbDir = new File(Environment.getExternalStorageDirectory(), DbProvider.PATH_EXTERNAL);

					if (!appDbDir.exists()) {
						appDbDir.mkdirs();
					}

					if (appDbDir.exists() && appDbDir.canWrite()) {
						mUseLocalStorage = false;
						final File dbFile = new File(appDbDir, DbProvider.DATABASE_NAME);

						mDbPathToUse = dbFile.getAbsolutePath();

					} else {
						mUseLocalStorage = true;
						mDbPathToUse = context.getDatabasePath(DbProvider.DATABASE_NAME).toString();
					}
				}
			}
		}

		public synchronized SQLiteDatabase getReadableDatabase() {
			SQLiteDatabase dbHandle = null;

			if (mUseLocalStorage) {
				dbHandle = super.getReadableDatabase();
			} else {

				String state = Environment.getExternalStorageState();
				if (!state.equals(Environment.MEDIA_MOUNTED)) {
					throw new SQLiteDiskIOException("Cannot access external storage: not mounted");
				}

				// A cached handle is returned even if read-only, whereas getWritableDatabase
				// requires a writable one.
				if (mDatabase != null && mDatabase.isOpen()) {
					dbHandle = mDatabase;
				} else {

					if (mIsInitializing) {
						throw new IllegalStateException("getReadableDatabase called recursively");
					} else {
						try {
							// A writable open is tried first; its failures arrive as
							// SQLiteException and fall back to opening the same file read-only.
							dbHandle = getWritableDatabase();
						} catch (SQLiteException e) {
							AndroidUtils.onError("ReaderProvider", e);
							// Open the database read-only.
							SQLiteDatabase db = null;
							try {
								mIsInitializing = true;
								db = SQLiteDatabase.openDatabase(mDbPathToUse, null,
										SQLiteDatabase.OPEN_READONLY);
								// A read-only file can't be created or upgraded, so a version
								// mismatch ends in the toast below.
								if (db.getVersion() != DATABASE_VERSION) {
									throw new SQLiteException("Can't upgrade read-only database from version "
											+ db.getVersion() + " to " + DATABASE_VERSION + ": " + mDbPathToUse);
								}
								onOpen(db);
								mDatabase = db;
								return mDatabase;
							} catch (Exception fnfe) {
								// On this path dbHandle stays null, and query then returns null.
								AndroidUtils.showToast(DbProvider.this.getContext(),
										"Couldn't open " + DATABASE_NAME
												+ " for reading: Check your storage.");
							} finally {
								mIsInitializing = false;

								// Closes the read-only handle only when it was not adopted as
								// mDatabase, that is when the version check or onOpen failed.
								if (db != null && db != mDatabase) {
									db.close();
								}
							}
						}
					}
				}
			}
			return dbHandle;
		}

		public synchronized void close() {
			// The superclass only closes handles it opened, so the external handle is closed
			// separately.
			super.close();

			if (!mUseLocalStorage && mDatabase != null && mDatabase.isOpen()) {
				mDatabase.close();
				mDatabase = null;
			}
		}

		public synchronized SQLiteDatabase getWritableDatabase() {
			SQLiteDatabase dbHandle = null;

			if (mUseLocalStorage) {
				dbHandle = super.getWritableDatabase();
			} else {

				String state = Environment.getExternalStorageState();
				if (!state.equals(Environment.MEDIA_MOUNTED)) {
					throw new SQLiteDiskIOException("Cannot access external storage: not mounted");
				}

				if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
					// Database is already opened. Return it.
					dbHandle = mDatabase;
				} else {

					if (mIsInitializing) {
						throw new IllegalStateException("getWritableDatabase called recursively");
					} else {

						boolean success = false;
						try {
							mIsInitializing = true;
							
							dbHandle = SQLiteDatabase.openOrCreateDatabase(mDbPathToUse, null);
							int version = dbHandle.getVersion();
							if (version != DATABASE_VERSION) {
								// Create or upgrade and the version stamp share one transaction,
								// so a failure rolls back and leaves the stored version unchanged
								// for the next attempt.
								dbHandle.beginTransaction();
								try {
									if (version == 0) {
										onCreate(dbHandle);
									} else {
										onUpgrade(dbHandle, version, DATABASE_VERSION);
									}
									dbHandle.setVersion(DATABASE_VERSION);
									dbHandle.setTransactionSuccessful();
								} finally {
									dbHandle.endTransaction();
								}
							}
							onOpen(dbHandle);
							success = true;

						} catch (Exception e) {
							// Every failure is rethrown as SQLiteException, the type
							// getReadableDatabase catches to fall back to read-only.
							throw new SQLiteException(e.getLocalizedMessage());
						} finally {
							mIsInitializing = false;
							if (success) {
								// A previous handle, such as a read-only one from the fallback, is
								// closed before the new writable one replaces it.
								if (mDatabase != null) {
									try {
										mDatabase.close();
									} catch (Exception e) {
									}
								}
								mDatabase = dbHandle;
							} else {
								if (dbHandle != null)
									dbHandle.close();
							}
						}
					}
				}
			}
			return dbHandle;
		}

		public void onCreate(SQLiteDatabase db) {
			// Creates the table, then one index per column set in Clip.INDEX_COLUMNS, then runs
			// any seed statements Clip supplies.
			db.execSQL(Clip.SQL_CREATE_TABLE);

			for (String[] index : Clip.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex(Clip.TABLE_NAME, index, true));
			}

			List<String> initData = Clip.sqlInitData(DbProvider.this.getContext());
			if (initData != null && initData.size() > 0) {
				for (String insertSql : initData) {
					db.execSQL(insertSql);
				}
			}

		}

		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			try {
				// Clip supplies the statements for the whole step from oldVer to newVer as one
				// list, run in order.
				for (String sql : Clip.sqlForUpgrade(DbProvider.this.getContext(), oldVer, newVer)) {
					db.execSQL(sql);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Thrown on, so the transaction rolls back and the version is not stamped.
				throw new SQLiteException(e.getLocalizedMessage());
			}
		}
	}

}
