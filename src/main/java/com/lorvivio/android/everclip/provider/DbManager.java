/*
 * Wraps the clips content URI with writes, filtered queries and bulk reads. Each write surrounds
 * its ContentResolver call with queries on DbProvider's transaction URIs: begin first, success
 * only after the write returns, and end in a finally block, so an exception skips success. The uid
 * of a row is the hashCode of its content, which lets insertOrUpdateClip find an existing row by
 * content and type. The read helpers build WHERE clauses from a type and a search text, and return
 * cursors, a loader, a list or a map.
 */
package com.lorvivio.android.everclip.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.lorvivio.android.everclip.util.ItemFilter;
import com.lorvivio.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbManager 
{    
    private final Context mContext;
    
    /**
     * The constructor is private, so instances come only from newInstance; the stored context
     * supplies the resolver for every call.
     */
    private DbManager(Context context)
    {
        mContext = context;
    }
    
    public static DbManager newInstance(Context context) 
    {
        return new DbManager(context);
    }
    
    public void deleteClip(long id)
    {
        // The row is looked up first to learn its file path; an unknown id does nothing at all.
        Clip clip = Clip.getClipById(mContext, id, true);
        if (clip != null)
        {
            if (!TextUtils.isEmpty(clip.stream))
            {
                File file = new File(clip.stream);
                // The file is removed before the database transaction starts, so it is gone even
                // if the row delete that follows fails.
                if (file.exists())  file.delete();
            }

            ContentResolver cr = mContext.getContentResolver();

            cr.query(DbProvider.URI_TXN_BEGIN, null, null, null, null);
            try
            {           
                String where = Clip._ID + " = ?";
                String[] whereArgs = new String[] { String.valueOf(id) };
                cr.delete(Clip.CONTENT_URI, where, whereArgs);

                // Success is marked only after delete returns; if delete throws, the finally block
                // ends the transaction without it.
                cr.query(DbProvider.URI_TXN_SUCCESS, null, null, null, null);
            }
            finally
            {
                cr.query(DbProvider.URI_TXN_END, null, null, null, null);
            }
        }
    }
    
    public void deleteClips(List<Long> ids)
    {
        if (ids != null)
        {
            // Each id gets its own lookup and its own transaction; a null list is ignored.
            for (long id : ids) 
            {
                deleteClip(id);
            }
        }
    }
    
    public void updateClip(long id, int type, String title, String data, String stream, long time, int clipped)
    {
        // Only supplied fields are written: type above 0, non-null strings, and clipped above
        // CLIPPED_UNKNOWN. Time is always written, with 0 or less meaning now. For example, type 0
        // with title null and data "abc" writes the uid, data and time, and leaves type and title
        // unchanged.
        ContentResolver cr = mContext.getContentResolver();
    
        cr.query(DbProvider.URI_TXN_BEGIN, null, null, null, null);
        try 
        {   
            ContentValues values = new ContentValues();
            if (type > 0)                   values.put(Clip._TYPE, type);
            if (title != null)              values.put(Clip._TITLE, title);
            if (data != null)
            {
                // The uid is recomputed whenever the content changes, so lookups by content hash
                // keep matching.
                values.put(Clip._UID, String.valueOf(data.hashCode()));
                values.put(Clip._DATA, data);
            }
            if (stream != null)             values.put(Clip._STREAM, stream);
            if (clipped > Clip.CLIPPED_UNKNOWN) values.put(Clip._CLIPPED, clipped);
            values.put(Clip._TIME, time > 0 ? time : System.currentTimeMillis());
            
            String where = Clip._ID + " = ?";
            String[] whereArgs = new String[] { String.valueOf(id) };
            
            cr.update(Clip.CONTENT_URI, values, where, whereArgs);
            
            cr.query(DbProvider.URI_TXN_SUCCESS, null, null, null, null);
        }
        finally
        {
            cr.query(DbProvider.URI_TXN_END, null, null, null, null);
        }
    }
    
    public void updateClip(long id, int type, String title, String data, String stream)    
    {
        // Passing time 0 stamps the current time, and CLIPPED_UNKNOWN leaves the clipped column as
        // it is.
        updateClip(id, type, title, data, stream, 0, Clip.CLIPPED_UNKNOWN);                
    }
    
    public void insertClip(int type, String title, String data, String stream, long time, int clipped)
    {
        ContentResolver cr = mContext.getContentResolver();
        
        cr.query(DbProvider.URI_TXN_BEGIN, null, null, null, null);
        try 
        {
            // The uid is hashed from the first non-null value among data, stream and title; when
            // all three are null, an empty string satisfies the NOT NULL column.
            ContentValues values = new ContentValues();
            // uid
            if (data != null)           values.put(Clip._UID, String.valueOf(data.hashCode()));
            else if (stream != null)    values.put(Clip._UID, String.valueOf(stream.hashCode())); // file
            else if (title != null)     values.put(Clip._UID, String.valueOf(title.hashCode()));
            else                        values.put(Clip._UID, "");
            
            values.put(Clip._TYPE, type);
            if (title != null)          values.put(Clip._TITLE, title);
            // Data is put even when null, so the column stores null instead of being left out.
            values.put(Clip._DATA, data);
            if (stream != null)         values.put(Clip._STREAM, stream); // file
            // When clipped is unknown the column is left out, and the table default of 0 applies.
            if (clipped > Clip.CLIPPED_UNKNOWN) values.put(Clip._CLIPPED, clipped);
            values.put(Clip._TIME, time > 0 ? time : System.currentTimeMillis());

            // insert 
            cr.insert(Clip.CONTENT_URI, values);

            cr.query(DbProvider.URI_TXN_SUCCESS, null, null, null, null);
        } 
        finally 
        {
            cr.query(DbProvider.URI_TXN_END, null, null, null, null);
        }       
    }
    
    public void insertClip(int clipType, String clipTitle, String clipData, String clipStream)
    {
        insertClip(clipType, clipTitle, clipData, clipStream, 0, Clip.CLIPPED_UNKNOWN);
    }
    
    public void insertOrUpdateClip(int clipType, String clipTitle, String clipData, String clipStream, int clipped)
    {
        // Without content there is no uid to match, so the call does nothing.
        if (clipData == null)   return;
        
        String uid = String.valueOf(clipData.hashCode());
        Clip clip = Clip.getClipByUidAndType(mContext, uid, clipType, true);
        // A new row is always inserted with CLIPPED_TRUE. An existing match on uid and type is
        // rewritten with its own stored title, content and stream, so only clipped and time
        // change.
        if (clip == null)       insertClip(clipType, clipTitle, clipData, clipStream, 0, Clip.CLIPPED_TRUE);
        else                    updateClip(clip.id, clipType, clip.title, clip.content, clip.stream, 0, clipped);
    }
    
    /* ---------------------------------------- */
    
    public Cursor queryClips(String[] projection, String where, String[] whereArgs, String sortOrder)    
    {
        ContentResolver cr = mContext.getContentResolver();
        // A null sort order leaves ordering to the provider's default.
        return cr.query(Clip.CONTENT_URI, projection, where, whereArgs, sortOrder);
    }   
    
    public Cursor queryAllClips(String[] projection, int type, String query)
    {
        // Type and search conditions are joined with AND when both are present; with neither, an
        // empty WHERE string is passed. For example, type 2 and the query " foo " give type = 2
        // AND (title LIKE ... OR data LIKE ...), using the trimmed text after Utils.escapeQuery.
        StringBuilder where = new StringBuilder();
        if (type > 0)
        {
            // 1st where
            where.append(Clip._TYPE).append(" = ").append(type);            
        }
        if (!TextUtils.isEmpty(query))
        {
            String str = Utils.escapeQuery(query.trim());
            // 2nd where
            where.append((where.length() > 0) ? " AND " : "");
            where.append("(")
                 .append(Clip._TITLE).append(" LIKE '%").append(str).append("%' OR ")
                 .append(Clip._DATA).append(" LIKE '%").append(str).append("%'")
                 .append(")");
        }       
        return queryClips(projection, where.toString(), null, null);
    }
    
    public Cursor queryAllClips(int type, String query)
    {
        return queryAllClips(Clip.CLIPS_PROJECTION, type, query); 
    }
    
    public CursorLoader getClipboardLoader(ItemFilter filter) 
    {
        // Builds the same filter as queryAllClips plus an optional clipped condition. It returns a
        // loader that has not started yet and uses a null projection. The filter itself must not
        // be null.
        StringBuilder where = new StringBuilder();
        if (filter.type > 0)        // type
        {
            // 1st where
            where.append(Clip._TYPE).append(" = ").append(filter.type);             
        }       
        if (!TextUtils.isEmpty(filter.query))       // query
        {
            String str = Utils.escapeQuery(filter.query.trim());
            // 2nd where
            where.append((where.length() > 0) ? " AND " : "");
            where.append("(")
                 .append(Clip._TITLE).append(" LIKE '%").append(str).append("%' OR ")
                 .append(Clip._DATA).append(" LIKE '%").append(str).append("%'")
                 .append(")");
        }
        if (filter.clipped)
        {
            // 3rd where
            where.append((where.length() > 0) ? " AND " : "");
            where.append(Clip._CLIPPED).append(" = ").append(Clip.CLIPPED_TRUE);      
        }
        return new CursorLoader(mContext, Clip.CONTENT_URI, null, new String(where), null, null);
    }
    
    /* ---------------------------------------- */    
    
    public Map<String, String> getSnippets()
    {
        Map<String, String> map = new HashMap<String, String>();
        // Keys are titles, so a later snippet with the same title overwrites an earlier one. Rows
        // with an empty title or empty content are skipped, so the map can be empty though not
        // null.
        Cursor cursor = queryAllClips(Clip.CLIP_TYPE_SNIPPET, null);
        if (cursor != null && cursor.getCount() != 0)
        {
            try
            {
                while (cursor.moveToNext()) 
                {
                    Clip clip = new Clip(cursor);
                    if (!TextUtils.isEmpty(clip.title) && !TextUtils.isEmpty(clip.content))
                    {
                        map.put(clip.title, clip.content);   
                    }
                }
            }
            finally
            {
                cursor.close();
            }
            return map;
        }
        else        
        {
            if (cursor != null) cursor.close();
            // No cursor or no snippet rows gives null rather than an empty map.
            return null;
        }
    }
        
    public List<Clip> getClips()
    {
        List<Clip> clips = new ArrayList<Clip>();
        // Type 0 and a null query apply no filter, so every row is read in the provider's default
        // order.
        Cursor cursor = queryAllClips(0, null);

        if (cursor != null && cursor.getCount() != 0)
        {
            try
            {
                while (cursor.moveToNext()) 
                {
                    Clip clip = new Clip(cursor);
                    clips.add(clip);
                }
            }
            finally
            {
                cursor.close();
            }
            return clips;
        }
        else
        {
            if (cursor != null) cursor.close();
            // Like getSnippets, an empty table gives null rather than an empty list, so callers
            // must check for it.
            return null;
        }
    }
}
