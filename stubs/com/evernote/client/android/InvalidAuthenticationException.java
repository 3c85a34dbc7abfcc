// Stand-in for the Evernote Android SDK's InvalidAuthenticationException: thrown by
// EvernoteSession.logOut when no one is signed in.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;
    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
