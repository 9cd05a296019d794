/* Stand-in for the Cast Companion Library's NoConnectionException, which no registry serves. */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

    public NoConnectionException(String message) {
        super(message);
    }
}
