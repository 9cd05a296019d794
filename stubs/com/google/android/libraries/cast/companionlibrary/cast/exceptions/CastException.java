/* Stand-in for the Cast Companion Library's CastException, which no registry serves. */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {

    public CastException(String message) {
        super(message);
    }
}
