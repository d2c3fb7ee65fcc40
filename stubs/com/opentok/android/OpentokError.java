// Stand-in for com.opentok.android.OpentokError of the OpenTok video SDK (not served): the error a
// stand-in Session reports to its listener.
package com.opentok.android;

/** What went wrong in a session. */
public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
