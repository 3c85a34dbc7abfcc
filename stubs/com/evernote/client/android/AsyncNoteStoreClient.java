// Stand-in for the Evernote Android SDK's AsyncNoteStoreClient: each call runs against the local
// note store on a background thread and reports to its callback on the main thread.
package com.evernote.client.android;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import java.util.List;
import java.util.concurrent.Callable;

public class AsyncNoteStoreClient {
    private final LocalNoteStore mStore;

    AsyncNoteStoreClient(LocalNoteStore store) {
        mStore = store;
    }

    public void listNotebooks(OnClientCallback<List<Notebook>> callback) {
        run(new Callable<List<Notebook>>() {
            @Override
            public List<Notebook> call() throws Exception {
                return mStore.listNotebooks();
            }
        }, callback);
    }

    public void listTags(OnClientCallback<List<Tag>> callback) {
        run(new Callable<List<Tag>>() {
            @Override
            public List<Tag> call() throws Exception {
                return mStore.listTags();
            }
        }, callback);
    }

    public void createNote(final Note note, OnClientCallback<Note> callback) {
        run(new Callable<Note>() {
            @Override
            public Note call() throws Exception {
                return mStore.createNote(note);
            }
        }, callback);
    }

    private static <T> void run(final Callable<T> work, final OnClientCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = work.call();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onException(e);
                        }
                    });
                }
            }
        });
    }
}
