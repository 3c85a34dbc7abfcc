/*
 * Tests clip storage at three levels, the content provider's URIs, the shared DbManager, and
 * Clip's static lookups, along with the locale, filter and comparator helpers. The provider takes
 * special URIs for transactions, raw SQL and reconnecting. An old-version database file is written
 * with plain SQLiteDatabase before the provider opens it, so its upgrade path runs. column() turns
 * each cursor into a list of strings and closes it, so assertions compare whole ordered lists.
 * Counts in several tests build on the four rows a new database starts with.
 */
package com.lorvivio.android.everclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.provider.DbManager;
import com.lorvivio.android.everclip.provider.DbProvider;
import com.lorvivio.android.everclip.util.FileLastModifiedComparator;
import com.lorvivio.android.everclip.util.ItemFilter;
import com.lorvivio.android.everclip.util.ItemUpdatedTimeComparator;
import com.lorvivio.android.everclip.util.LocaleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Clip storage through DbProvider, DbManager and Clip, and the public helpers. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	Context ctx;
	ContentResolver cr;
	DbManager db;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		cr = ctx.getContentResolver();
		db = AppVar.getSharedDbManager(ctx);
	}

	@Test
	public void contentUrisTransactionsRawQueryAndReconnect() {
		ContentValues v = new ContentValues();
		v.put(Clip._UID, "u1");
		v.put(Clip._TITLE, "first");
		// The returned Uri points at the new row, and querying it returns just that row.
		Uri one = cr.insert(Clip.CONTENT_URI, v);
		assertEquals(Arrays.asList("first"), titles(cr.query(one, null, null, null, null)));

		v.put(Clip._TITLE, "renamed");
		// The selection narrows the update to uid u1 and the call returns the count of changed
		// rows.
		assertEquals(1, cr.update(one, v, Clip._UID + " = ?", new String[] { "u1" }));
		assertEquals(Arrays.asList("renamed"), titles(cr.query(one, null, null, null, null)));

		// without SUCCESS the insert rolls back
		v.put(Clip._UID, "u2");
		// Begin and end are sent as queries; only a success query between them commits the insert.
		cr.query(DbProvider.URI_TXN_BEGIN, null, null, null, null);
		Uri lost = cr.insert(Clip.CONTENT_URI, v);
		cr.query(DbProvider.URI_TXN_END, null, null, null, null);
		// The row from the rolled-back insert is gone, though its Uri was returned.
		assertEquals(0, titles(cr.query(lost, null, null, null, null)).size());
		cr.query(DbProvider.URI_TXN_BEGIN, null, null, null, null);
		Uri kept = cr.insert(Clip.CONTENT_URI, v);
		cr.query(DbProvider.URI_TXN_SUCCESS, null, null, null, null);
		cr.query(DbProvider.URI_TXN_END, null, null, null, null);
		assertEquals(1, titles(cr.query(kept, null, null, null, null)).size());

		assertEquals(1, cr.delete(kept, null, null));
		// The reconnect URI returns no cursor.
		assertNull(cr.query(DbProvider.URI_DB_RECONNECT, null, null, null, null));
		// The selection is run as SQL with its argument bound. u1 is the only uid left, because
		// u2's rolled-back row never committed and its kept row was deleted, so the count is "1".
		assertEquals(Arrays.asList("1"), column(cr.query(DbProvider.URI_RAW_QUERY, null, "SELECT count(*) FROM clips WHERE uid LIKE ?", new String[] { "u%" }, null), 0));
	}

	@Test
	public void newDatabaseHasSchemaIndexesAndInitialData() {
		assertEquals(Arrays.asList("idx_clips__id", "idx_clips_data", "idx_clips_time", "idx_clips_title", "idx_clips_uid"),
				raw("SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = 'clips' ORDER BY name"));
		assertEquals(Arrays.asList("_id", "uid", "type", "title", "data", "stream", "clipped", "time"), raw("SELECT name FROM pragma_table_info('clips')"));
		assertEquals(Arrays.asList("3"), raw("PRAGMA user_version"));
		// Each row is title:type:clipped, newest first; all four seeded rows start not clipped.
		assertEquals(Arrays.asList("Welcome to EverClip:1:0", "Example link:2:0", "sig3:3:0", "Shopping list:1:0"),
				raw("SELECT title || ':' || type || ':' || clipped FROM clips ORDER BY time DESC"));
		// The seeded link is keyed by the hash code of its URL, the same way a copied URL would
		// be.
		assertEquals("Example link", Clip.getClipByUid(ctx, String.valueOf("https://example.com".hashCode()), true).title);
	}

	@Test
	public void oldDatabasesUpgradeKeepingRows() {
		String v1 = "CREATE TABLE clips (_id INTEGER PRIMARY KEY, uid TEXT NOT NULL, type INTEGER DEFAULT 1, title TEXT, data TEXT, time INTEGER)";
		// A version-1 table has no stream or clipped column; row b has type 3 and a file path in
		// data.
		oldDb(1, v1,
				"INSERT INTO clips (uid, type, title, data, time) VALUES ('a', 1, 'old note', 'text', 9), ('b', 3, 'old file', '/x/pic.png', 8)");
		// Four seeded rows plus the two kept from the old file.
		assertEquals(6, db.getClips().size());
		Clip file = Clip.getClipByUid(ctx, "b", false);
		assertEquals("old file", file.title);
		// The old type-3 row becomes a text clip whose path moves from data to stream, so it is
		// not counted as a snippet.
		assertEquals(Clip.CLIP_TYPE_TEXT, file.type);
		assertEquals("/x/pic.png", file.stream);
		assertEquals("text", Clip.getClipByUid(ctx, "a", false).content);
		assertEquals(Collections.singleton("sig3"), db.getSnippets().keySet());

		// reconnect lets the provider open the newly made file
		cr.query(DbProvider.URI_DB_RECONNECT, null, null, null, null);
		// Version 2 already has the stream column; the type-3 row with text in data stays a
		// snippet keyed by its title.
		oldDb(2, v1.replace("time", "stream TEXT, time"),
				"INSERT INTO clips (uid, type, title, data, stream, time) VALUES ('c', 3, 'abc', 'snippet text', NULL, 9)");
		// Four seeded rows plus the one old row.
		assertEquals(5, db.getClips().size());
		assertFalse(Clip.getClipByUid(ctx, "c", false).clipped);
		assertEquals("snippet text", db.getSnippets().get("abc"));
		// Either upgrade ends at the current schema version.
		assertEquals(Arrays.asList("3"), raw("PRAGMA user_version"));
	}

	@Test
	public void rowLimitFromItemLimitOrSortOrder() {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("clipboard_item_limit", "2").commit();
		// With the item limit at 2, the default order keeps the two newest of the four seeded
		// rows.
		assertEquals(Arrays.asList("Welcome to EverClip", "Example link"), titles(cr.query(Clip.CONTENT_URI, null, null, null, null)));
		assertEquals("time DESC limit 2", Clip.getDefaultSortOrder(ctx));
		// An explicit sort order with its own limit replaces the default, so three rows come back
		// oldest first.
		assertEquals(Arrays.asList("Shopping list", "sig3", "Example link"),
				titles(cr.query(Clip.CONTENT_URI, null, null, null, "time ASC limit 3")));
		// A sort string holding only a limit still caps the rows, here to one.
		assertEquals(Arrays.asList("Welcome to EverClip"), titles(cr.query(Clip.CONTENT_URI, null, null, null, " limit 1")));
	}

	@Test
	public void managerInsertOrUpdateSnippetsClipsAndLoader() {
		db.insertOrUpdateClip(Clip.CLIP_TYPE_URL, "site", "http://a.example", null, Clip.CLIPPED_TRUE);
		// With null data there is no uid to match, and the count below shows no row was added.
		db.insertOrUpdateClip(Clip.CLIP_TYPE_URL, "site", null, null, Clip.CLIPPED_TRUE);
		// The uid is the hash code of the data, so a later call with the same data and type finds
		// this row.
		String uid = String.valueOf("http://a.example".hashCode());
		Clip link = Clip.getClipByUidAndType(ctx, uid, Clip.CLIP_TYPE_URL, false);
		assertTrue(link.clipped);
		assertEquals(5, db.getClips().size());
		db.updateClip(link.id, 0, "renamed", null, null);
		// A known uid and type update the clipped flag but keep the row's id and its changed
		// title.
		db.insertOrUpdateClip(Clip.CLIP_TYPE_URL, "site", "http://a.example", null, Clip.CLIPPED_FALSE);
		Clip again = Clip.getClipByUidAndType(ctx, uid, Clip.CLIP_TYPE_URL, false);
		assertEquals(link.id, again.id);
		assertEquals("renamed", again.title);
		assertFalse(again.clipped);
		// same data under another type is another clip
		db.insertOrUpdateClip(Clip.CLIP_TYPE_TEXT, "t", "http://a.example", null, Clip.CLIPPED_FALSE);
		assertEquals(6, db.getClips().size());

		ItemFilter f = new ItemFilter();
		f.type = Clip.CLIP_TYPE_URL;
		// The type filter keeps only URL clips, here the renamed row and the seeded link.
		assertEquals(Arrays.asList("renamed", "Example link"), load(f));
		f.query = " milk ";
		assertEquals(Arrays.asList(), load(f));
		f.type = 0;
		// Type 0 drops the type filter, so only the query limits the rows.
		assertEquals(Arrays.asList("Shopping list"), load(f));
		f.query = "it's";
		// A quote in the query yields an empty list rather than failing.
		assertEquals(Arrays.asList(), load(f));
		f.query = "welcome";
		// The lowercase query still matches the capitalized title.
		assertEquals(Arrays.asList("Welcome to EverClip"), load(f));
		f.query = null;
		f.clipped = true;
		assertEquals(Arrays.asList("t"), load(f));

		assertEquals(1, db.getSnippets().size());
		db.deleteClip(Clip.getClipBy(ctx, Clip._TITLE, "sig3", false).id);
		// Once the last snippet is deleted the map is null, not empty.
		assertNull(db.getSnippets());
		for (Clip c : db.getClips())
			db.deleteClip(c.id);
		// Deleting every row makes getClips return null as well.
		assertNull(db.getClips());
	}

	@Test
	public void localeFilterAndComparators() throws Exception {
		// Locales are written as three-letter language and country codes joined by dashes, with
		// the variant last; an empty variant leaves a trailing dash.
		assertEquals("eng-USA-", LocaleUtils.getLocaleString(Locale.US));
		assertEquals(new Locale("eng", "USA"), LocaleUtils.getLocaleFromString("eng-USA-"));
		// A two-letter code is read in and written back in the three-letter form.
		assertEquals("eng-USA-", LocaleUtils.getLocaleString(LocaleUtils.getLocaleFromString("en-US")));
		assertEquals("nor-NOR-NY", LocaleUtils.getLocaleString(new Locale("no", "NO", "NY")));
		assertEquals(new Locale("nor", "NOR", "NY"), LocaleUtils.getLocaleFromString("nor-NOR-NY"));
		assertEquals(new Locale("eng"), LocaleUtils.getLocaleFromString("eng--"));
		// More than three parts, or a null input, gives null instead of a locale.
		assertNull(LocaleUtils.getLocaleFromString("a-b-c-d"));
		assertNull(LocaleUtils.getLocaleFromString(null));
		assertNull(LocaleUtils.getLocaleString(null));

		ItemFilter f = new ItemFilter();
		f.type = 2;
		f.query = "q";
		f.clipped = true;
		f.clear();
		assertTrue(f.type == 0 && f.query == null && !f.clipped);

		File old = new File(ctx.getCacheDir(), "old"), mid = new File(ctx.getCacheDir(), "mid");
		old.createNewFile();
		mid.createNewFile();
		old.setLastModified(1700000000000L);
		// mid was changed 60000 ms, a minute, after old.
		mid.setLastModified(1700000060000L);
		for (boolean desc : new boolean[] { false, true }) {
			List<FileLastModifiedComparator> files = Arrays.asList(new FileLastModifiedComparator(mid, desc), new FileLastModifiedComparator(old, desc));
			Collections.sort(files);
			assertEquals(desc ? mid : old, files.get(0).file);
			// Two wrappers of the same file compare equal even when their direction flags differ.
			assertEquals(0, files.get(0).compareTo(new FileLastModifiedComparator(files.get(0).file, !desc)));
		}

		List<ItemUpdatedTimeComparator> asc = new ArrayList<ItemUpdatedTimeComparator>(), desc = new ArrayList<ItemUpdatedTimeComparator>();
		// Each pair is an id and a time; ids 1 and 3 share time 20, which tests how ties are
		// ordered.
		long[][] items = { { 1, 20 }, { 2, 10 }, { 3, 20 }, { 4, 30 } };
		for (long[] i : items) {
			asc.add(new ItemUpdatedTimeComparator(i[0], i[1]));
			desc.add(new ItemUpdatedTimeComparator(i[0], i[1], true));
		}
		Collections.sort(asc);
		Collections.sort(desc);
		// Ascending by time: 10, then the two 20s with id 3 before id 1, then 30. The descending
		// list is the exact reverse, so the tie order comes from compareTo and not from the insert
		// order.
		assertEquals("[2, 3, 1, 4]", asc.toString());
		assertEquals("[4, 1, 3, 2]", desc.toString());
		// Equal id and time compare as 0 whatever the direction.
		assertEquals(0, new ItemUpdatedTimeComparator(5, 7, true).compareTo(new ItemUpdatedTimeComparator(5, 7)));
	}

	/** Writes an old-version clipboard.db the provider has not opened yet. */
	private void oldDb(int version, String create, String insert) {
		File file = ctx.getDatabasePath(DbProvider.DATABASE_NAME);
		// Removes the current database file first, so the version-1 and version-2 files each start
		// empty.
		ctx.deleteDatabase(DbProvider.DATABASE_NAME);
		// The databases folder may not exist yet, and openOrCreateDatabase does not create parent
		// folders.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL(create);
		old.execSQL(insert);
		// Sets user_version, which is what decides which upgrade steps run when the provider opens
		// the file.
		old.setVersion(version);
		old.close();
	}

	private List<String> load(ItemFilter f) {
		// Runs the loader's query on the calling thread, so the result can be checked at once.
		return titles(db.getClipboardLoader(f).loadInBackground());
	}

	private List<String> raw(String sql) {
		return column(cr.query(DbProvider.URI_RAW_QUERY, null, sql, null, null), 0);
	}

	private static List<String> titles(Cursor c) {
		return column(c, c.getColumnIndex(Clip._TITLE));
	}

	/**
	 * Reads one column of every row as a string, then closes the cursor.
	 */
	private static List<String> column(Cursor c, int col) {
		List<String> out = new ArrayList<String>();
		while (c.moveToNext())
			out.add(c.getString(col));
		c.close();
		return out;
	}
}
