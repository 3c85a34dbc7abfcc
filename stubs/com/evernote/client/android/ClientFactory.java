// Stand-in for the Evernote Android SDK's ClientFactory: hands out note store clients over the
// local note store while the session is signed in.
package com.evernote.client.android;

import com.evernote.thrift.transport.TTransportException;

public class ClientFactory {
    private final EvernoteSession mSession;
    private final LocalNoteStore mStore;

    ClientFactory(EvernoteSession session, LocalNoteStore store) {
        mSession = session;
        mStore = store;
    }

    public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
        if (!mSession.isLoggedIn()) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Not logged in to Evernote");
        }
        return new AsyncNoteStoreClient(mStore);
    }
}
