// Stand-in for the Evernote service's note store: one folder on this machine holding notebooks,
// tags and notes as JSON files, and resources' bytes as files named by their hex MD5 hash.
// The folder is the system property "evernote.store.dir" when set, else <files dir>/evernote.
package com.evernote.client.android;

import android.content.Context;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalNoteStore {
    public static final String DIR_PROPERTY = "evernote.store.dir";

    private final Context mContext;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    static class NotebookRecord { String guid; String name; boolean defaultNotebook; }
    static class TagRecord { String guid; String name; }
    static class ResourceRecord { String hash; String mime; String fileName; int size; }
    static class NoteRecord {
        String guid; String title; String content; String notebookGuid; String sourceURL;
        List<String> tagGuids; List<ResourceRecord> resources; long created;
    }

    LocalNoteStore(Context context) {
        mContext = context;
    }

    File getDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        return dir != null && dir.length() > 0 ? new File(dir) : new File(mContext.getFilesDir(), "evernote");
    }

    public synchronized List<Notebook> listNotebooks() throws IOException {
        List<Notebook> out = new ArrayList<Notebook>();
        for (NotebookRecord r : notebooks()) {
            Notebook nb = new Notebook();
            nb.setGuid(r.guid);
            nb.setName(r.name);
            nb.setDefaultNotebook(r.defaultNotebook);
            out.add(nb);
        }
        return out;
    }

    public synchronized List<Tag> listTags() throws IOException {
        List<Tag> out = new ArrayList<Tag>();
        for (TagRecord r : read("tags.json", new TypeToken<List<TagRecord>>() {}.getType(), new ArrayList<TagRecord>())) {
            Tag tag = new Tag();
            tag.setGuid(r.guid);
            tag.setName(r.name);
            out.add(tag);
        }
        return out;
    }

    public synchronized Note createNote(Note note)
            throws EDAMUserException, EDAMNotFoundException, IOException {
        // Only a blank title is refused here, whereas the Evernote service also rejects a title
        // longer than 255 characters or one that starts or ends with whitespace.
        if (note.getTitle() == null || note.getTitle().trim().length() == 0) {
            throw userException(EDAMErrorCode.BAD_DATA_FORMAT, "Note.title");
        }
        String content = note.getContent();
        // Only a loose check of the en-note element is made here, whereas the Evernote service
        // validates the whole content as ENML and refuses content that breaks its rules.
        if (content == null || !content.contains("<en-note") || !content.trim().endsWith("</en-note>")) {
            throw userException(EDAMErrorCode.BAD_DATA_FORMAT, "Note.content");
        }
        List<NotebookRecord> notebooks = notebooks();
        String notebookGuid = null;
        for (NotebookRecord nb : notebooks) {
            if (note.getNotebookGuid() == null ? nb.defaultNotebook : nb.guid.equals(note.getNotebookGuid())) {
                notebookGuid = nb.guid;
            }
        }
        if (notebookGuid == null) {
            EDAMNotFoundException e = new EDAMNotFoundException();
            e.setIdentifier("Note.notebookGuid");
            e.setKey(note.getNotebookGuid());
            throw e;
        }

        // tags by name, case-insensitive; new names become new tags
        List<TagRecord> tags = read("tags.json", new TypeToken<List<TagRecord>>() {}.getType(), new ArrayList<TagRecord>());
        List<String> tagGuids = new ArrayList<String>();
        // The given tag GUIDs are kept as they are, with no lookup in tags.json, whereas the
        // Evernote service answers a GUID that names no tag with EDAMNotFoundException for
        // Tag.guid.
        if (note.getTagGuids() != null) {
            tagGuids.addAll(note.getTagGuids());
        }
        if (note.getTagNames() != null) {
            for (String name : note.getTagNames()) {
                TagRecord found = null;
                for (TagRecord t : tags) {
                    if (t.name.equalsIgnoreCase(name.trim())) {
                        found = t;
                    }
                }
                if (found == null) {
                    found = new TagRecord();
                    found.guid = UUID.randomUUID().toString();
                    found.name = name.trim();
                    tags.add(found);
                }
                if (!tagGuids.contains(found.guid)) {
                    tagGuids.add(found.guid);
                }
            }
        }

        NoteRecord rec = new NoteRecord();
        rec.guid = UUID.randomUUID().toString();
        rec.title = note.getTitle();
        rec.content = content;
        rec.notebookGuid = notebookGuid;
        rec.tagGuids = tagGuids;
        rec.sourceURL = note.getAttributes() != null ? note.getAttributes().getSourceURL() : null;
        rec.created = System.currentTimeMillis();
        rec.resources = new ArrayList<ResourceRecord>();
        List<String> hashes = new ArrayList<String>();
        List<Resource> resources = note.getResources() != null ? note.getResources() : new ArrayList<Resource>();
        // each resource's bodyHash must be the MD5 of its body, as the service checks
        for (Resource res : resources) {
            if (res.getData() == null || res.getData().getBody() == null) {
                throw userException(EDAMErrorCode.DATA_REQUIRED, "Resource.data.body");
            }
            byte[] hash = EvernoteUtil.hash(new ByteArrayInputStream(res.getData().getBody()));
            if (!Arrays.equals(hash, res.getData().getBodyHash())) {
                throw userException(EDAMErrorCode.BAD_DATA_FORMAT, "Resource.data.bodyHash");
            }
            hashes.add(EvernoteUtil.bytesToHex(hash));
        }
        // each en-media in the content must name one of the note's resources
        Matcher media = Pattern.compile("<en-media[^>]*\\shash=\"([^\"]*)\"").matcher(content);
        while (media.find()) {
            if (!hashes.contains(media.group(1).toLowerCase(Locale.US))) {
                throw userException(EDAMErrorCode.BAD_DATA_FORMAT, "Note.content");
            }
        }
        File resDir = new File(getDir(), "resources");
        for (int i = 0; i < resources.size(); i++) {
            Resource res = resources.get(i);
            byte[] body = res.getData().getBody();
            ResourceRecord r = new ResourceRecord();
            r.hash = hashes.get(i);
            r.mime = res.getMime();
            r.fileName = res.getAttributes() != null ? res.getAttributes().getFileName() : null;
            r.size = body.length;
            resDir.mkdirs();
            OutputStream out = new FileOutputStream(new File(resDir, r.hash));
            try {
                out.write(body);
            } finally {
                out.close();
            }
            rec.resources.add(r);
        }
        List<NoteRecord> notes = read("notes.json", new TypeToken<List<NoteRecord>>() {}.getType(), new ArrayList<NoteRecord>());
        notes.add(rec);
        write("tags.json", tags);
        write("notes.json", notes);

        Note result = new Note(note);
        result.setGuid(rec.guid);
        result.setNotebookGuid(notebookGuid);
        result.setCreated(rec.created);
        result.setTagGuids(tagGuids);
        return result;
    }

    /** The notebooks; a new store gets one default notebook, as a new account does. */
    private List<NotebookRecord> notebooks() throws IOException {
        List<NotebookRecord> list = read("notebooks.json", new TypeToken<List<NotebookRecord>>() {}.getType(), null);
        if (list == null) {
            NotebookRecord nb = new NotebookRecord();
            nb.guid = UUID.randomUUID().toString();
            nb.name = "My Notebook";
            nb.defaultNotebook = true;
            list = new ArrayList<NotebookRecord>();
            list.add(nb);
            write("notebooks.json", list);
        }
        return list;
    }

    private static EDAMUserException userException(EDAMErrorCode code, String parameter) {
        EDAMUserException e = new EDAMUserException(code);
        e.setParameter(parameter);
        return e;
    }

    private <T> T read(String name, Type type, T fallback) throws IOException {
        File f = new File(getDir(), name);
        if (!f.exists()) {
            return fallback;
        }
        Reader in = new InputStreamReader(new FileInputStream(f), "UTF-8");
        try {
            T value = mGson.fromJson(in, type);
            return value != null ? value : fallback;
        } finally {
            in.close();
        }
    }

    private void write(String name, Object value) throws IOException {
        File dir = getDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), "UTF-8");
        try {
            mGson.toJson(value, out);
        } finally {
            out.close();
        }
    }
}
