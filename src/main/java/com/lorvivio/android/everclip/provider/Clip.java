/*
 * Defines the clips table (column names, create SQL, index column lists, projection and
 * newest-first sort order) and a plain object that holds one row. The row object is filled from a
 * Cursor positioned by the caller. The static lookups query the provider through CONTENT_URI and
 * map the first matching row. sqlForUpgrade returns the SQL steps that bring an older table up to
 * the current schema; when it crosses version 3 it also appends seed INSERTs built from a raw JSON
 * resource by sqlInitData.
 */
package com.lorvivio.android.everclip.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorvivio.android.everclip.Prefs;
import com.lorvivio.android.everclip.R;
import com.lorvivio.android.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Clip implements BaseColumns 
{
    /**
     * Codes stored in the type column; the table defaults to CLIP_TYPE_TEXT, and upgrading from
     * version 1 turns snippet rows into text rows that keep their path in stream.
     */
    public static final int CLIP_TYPE_TEXT = 1;
    public static final int CLIP_TYPE_URL = 2;
    public static final int CLIP_TYPE_SNIPPET = 3;
    
    /**
     * Each field mirrors one column in CLIPS_PROJECTION, and init assigns all of them from the
     * same cursor row.
     */
    public long id;
    public int type;
    public String title;
    public String uid;
    public String content;
    public String stream;
    public boolean clipped;
    public long time;
    
    public static final String CONTENT_TYPE      = "vnd.android.cursor.dir/vnd.com.lorvivio.android.everclip.provider.clip";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lorvivio.android.everclip.provider.clip";
    
    /**
     * Every lookup here and in DbManager goes through this URI, so it must match the authority the
     * provider serves.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.lorvivio.android.everclip.provider/clips");
    
    public static final String TABLE_NAME = "clips";
    
    // db version 1
    public static final String _UID        = "uid";          // uid
    public static final String _TYPE       = "type";         // text, url
    public static final String _TITLE      = "title";        // title or note
    public static final String _DATA       = "data";         // text or url
    public static final String _TIME       = "time";         // modified time
    
    // db version 2
    public static final String _STREAM     = "stream";       // file path
    
    // db version 3
    public static final String _CLIPPED    = "clipped";
    
    /**
     * init reads each of these columns by name, so any cursor handed to it must contain all of
     * them, including the columns added by upgrades.
     */
    public static final String[] CLIPS_PROJECTION = new String[] {
        _ID,
        _UID,
        _TITLE,
        _TYPE,
        _DATA,
        _STREAM,
        _CLIPPED,
        _TIME, };

    public static final String DEFAULT_SORT_ORDER = _TIME + " DESC";
    
    /**
     * A fresh table gets every column at once, and IF NOT EXISTS makes repeated runs harmless; uid
     * is NOT NULL, which is why DbManager stores an empty string when it has nothing to hash.
     */
    public static final String SQL_CREATE_TABLE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            _ID        + " INTEGER PRIMARY KEY," +
            _UID       + " TEXT NOT NULL," +
            _TYPE      + " INTEGER DEFAULT " + CLIP_TYPE_TEXT + "," +
            _TITLE     + " TEXT," +
            _DATA      + " TEXT," +
            _STREAM    + " TEXT," +
            _CLIPPED   + " INTEGER DEFAULT 0," +
            _TIME      + " INTEGER" +
        ");";    
    
    public static final String INDEX_ID_LIST[] =   { Clip._ID };
    public static final String INDEX_UID_LIST[] =  { Clip._UID };
    public static final String INDEX_TIME_LIST[] = { Clip._TIME };
    public static final String INDEX_DATA_LIST[] = { Clip._DATA };
    public static final String INDEX_TITLE_LIST[] = { Clip._TITLE };
    /**
     * Each inner array is the column list of one index, in the order id, uid, title, data, time.
     */
    public static final String[][] INDEX_COLUMNS = new String[][] {
        INDEX_ID_LIST, INDEX_UID_LIST, INDEX_TITLE_LIST, INDEX_DATA_LIST, INDEX_TIME_LIST,
    };
    
    /* ---------------------------------------- */
    
    public Clip()
    {
        
    }
    
    public Clip(Cursor c)
    {
        // A null cursor leaves the defaults: id 0, type 0, null strings, clipped false, time 0.
        init(c);
    }

    public void init(Cursor c)
    {
        if (c != null)
        {
            id    = c.getLong(c.getColumnIndex(_ID));
            uid   = c.getString(c.getColumnIndex(_UID));
            type  = c.getInt(c.getColumnIndex(_TYPE));
            title = c.getString(c.getColumnIndex(_TITLE));
            content  = c.getString(c.getColumnIndex(_DATA));
            stream   = c.getString(c.getColumnIndex(_STREAM));
            // Only the stored value 1 counts as clipped; 0 or any other number reads as false.
            clipped  = c.getInt(c.getColumnIndex(_CLIPPED)) == 1;
            time  = c.getLong(c.getColumnIndex(_TIME));
        }
    }
    
    public int getTypeImage()
    {
        // The clipped flag chooses between the two icon sets; within each set, URL and snippet
        // types are checked before stream, so a text clip with a file path gets the file icon,
        // e.g. type 1, stream "/a.txt", clipped true gives ic_type_file_clipped.
        if (clipped)
        {
            if (type == Clip.CLIP_TYPE_URL)             return R.drawable.ic_type_link_clipped;
            else if (type == Clip.CLIP_TYPE_SNIPPET)    return R.drawable.ic_type_snippet_clipped;
            else if (!TextUtils.isEmpty(stream))    return R.drawable.ic_type_file_clipped;
            else                                    return R.drawable.ic_type_note_clipped;
        }
        else
        {
            if (type == Clip.CLIP_TYPE_URL)             return R.drawable.ic_type_link;
            else if (type == Clip.CLIP_TYPE_SNIPPET)    return R.drawable.ic_type_snippet;
            else if (!TextUtils.isEmpty(stream))    return R.drawable.ic_type_file;
            else                                    return R.drawable.ic_type_note;
            
        }
    }
    
    public String getTitle(Context c)
    {
        // A stored title always wins; a null or empty title falls back to a string resource picked
        // by type.
        if (!TextUtils.isEmpty(title))          return title;
        else if (type == Clip.CLIP_TYPE_URL)    return c.getString(R.string.clip_type_link);
        else if (type == Clip.CLIP_TYPE_SNIPPET)return c.getString(R.string.clip_type_file);
        else                                    return c.getString(R.string.clip_type_note);
    }
    
    /* ---------------------------------------- */
    
    public static Clip getClipBy(Context c, String column, String value, boolean useLoader)
    {
        Clip clip = null;

        // The value is bound as an argument, but the column name is concatenated, so callers pass
        // one of the column constants.
        String where = column + " = ?";
        String[] whereArgs = new String[] { value };

        Cursor cursor = null;
        // Both branches run synchronously on the calling thread; the loader branch calls
        // loadInBackground directly. A null projection returns all columns, which init needs.
        if (useLoader)  cursor = new CursorLoader(c, CONTENT_URI, null, where, whereArgs, null).loadInBackground();
        else            cursor = c.getContentResolver().query(CONTENT_URI, null, where, whereArgs, null);

        if (cursor != null)
        {
            try
            {
                // Only the first row is used, so when several rows match, the provider's default
                // order decides which one is returned.
                if (cursor.moveToNext())    clip = new Clip(cursor);
            }
            finally
            {
                // The cursor is closed even when init throws; the returned Clip holds copied
                // values and never the cursor.
                cursor.close();
            }
        }

        return clip;
    }
    
    public static Clip getClipById(Context c, long id, boolean useLoader)
    {
        return getClipBy(c, _ID, String.valueOf(id), useLoader);
    }

    public static Clip getClipByUid(Context c, String uid, boolean useLoader)
    {
        return getClipBy(c, _UID, uid, useLoader);
    }
    
    public static Clip getClipByUidAndType(Context c, String uid, int type, boolean useLoader)
    {
        Clip clip = null;

        // The type is concatenated as a number while the uid is bound, so only the uid needs
        // escaping.
        String where = _UID + " = ? AND " + _TYPE + " = " + type;
        String[] whereArgs = new String[] { uid };

        Cursor cursor = null;
        if (useLoader)  cursor = new CursorLoader(c, CONTENT_URI, null, where, whereArgs, null).loadInBackground();
        else            cursor = c.getContentResolver().query(CONTENT_URI, null, where, whereArgs, null);

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToNext())    clip = new Clip(cursor);
            }
            finally
            {
                cursor.close();
            }
        }
        return clip;
    }
    
    /* ---------------------------------------- */
    
    public static String[] sqlForUpgrade(Context c, int oldVersion, int newVersion)
    {
        // Steps accumulate: from version 1 both blocks run, giving ALTER stream, two UPDATEs,
        // ALTER clipped, then the seed INSERTs, in that order.
        List<String> result = new ArrayList<String>();
        
        if (oldVersion < 2)
        {
            result.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + _STREAM + " TEXT;");
            
            // Copying data into stream must come before snippets are retyped to text; otherwise
            // the second WHERE would match no snippet rows and the copy would find nothing.
            result.add("UPDATE " + TABLE_NAME + " SET " + _STREAM + " = " + _DATA + " WHERE " + _TYPE + " = " + Clip.CLIP_TYPE_SNIPPET + ";"); // upgrade Snippet
            result.add("UPDATE " + TABLE_NAME + " SET " + _TYPE   + " = " + Clip.CLIP_TYPE_TEXT + " WHERE " + _TYPE + " = " + Clip.CLIP_TYPE_SNIPPET + ";"); // upgrade Snippet
        }
        if (oldVersion < 3)
        {
            result.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + _CLIPPED + " INTEGER DEFAULT 0;");
            
            // If sqlInitData fails it returns null, and the upgrade then goes ahead without seed
            // rows.
            List<String> insertDummy = Clip.sqlInitData(c);
            if (insertDummy != null && insertDummy.size() > 0)  result.addAll(insertDummy);
        }
        
        return result.toArray(new String[result.size()]);
    }
    
    /**
     * CLIPPED_UNKNOWN is the sentinel DbManager uses to leave the clipped column untouched; it
     * writes the column only when the value is above -1.
     */
    public static final int CLIPPED_UNKNOWN = -1;
    public static final int CLIPPED_FALSE = 0;
    public static final int CLIPPED_TRUE = 1;
    
    public static List<String> sqlInitData(Context c)
    {
        // Reads the raw JSON through Gson into ExportData and builds one INSERT per item. It
        // returns null when the resource holds no items or when anything throws, including an item
        // with null content.
        List<String> result = null;
        try
        {
            InputStream is = c.getResources().openRawResource(R.raw.initial_data);        
            String json = Utils.convertStreamToString(is);
            
            Gson gson = new Gson();
            ExportData data = gson.fromJson(json, ExportData.class);
            if (data != null && data.items != null && data.items.size() != 0)
            {
                result = new ArrayList<String>();
                
                StringBuilder str = new StringBuilder();
                for (Clip clip : data.items)
                {
                    // The builder is reused, so it is emptied before each item.
                    str.setLength(0);
                    str.append("INSERT INTO ").append(Clip.TABLE_NAME)
                       .append(" (").append(Clip._UID).append(", ")
                                    .append(Clip._TYPE).append(", ")
                                    .append(Clip._TITLE).append(", ")
                                    .append(Clip._DATA).append(", ")
                                    .append(Clip._TIME).append(") VALUES ");
                    // The uid is the content's hashCode, the same scheme DbManager uses. Title and
                    // content are passed through Utils.escapeQuery before being placed inside
                    // single quotes. Stream and clipped are not listed, so they take their column
                    // defaults.
                    str.append("('").append(clip.content.hashCode()).append("', ")
                                    .append(clip.type).append(", '")
                                    .append(Utils.escapeQuery(clip.title)).append("', '")
                                    .append(Utils.escapeQuery(clip.content)).append("', ")
                                    .append(clip.time).append(");");
                    result.add(str.toString());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure discards the statements already built, so seeding is all or nothing.
            result = null;
        }
        return result;
    }
    
    /* ---------------------------------------- */
    
    public static String getDefaultSortOrder(Context context) 
    {
        // The limit rides inside the sort string, e.g. a limit of 100 gives "time DESC limit 100",
        // which only works if the provider places sortOrder last in its SQL.
        int max = Prefs.getItemLimit(context);
        return Clip.DEFAULT_SORT_ORDER + " limit " + max;
    }
}
