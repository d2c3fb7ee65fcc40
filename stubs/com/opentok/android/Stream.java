// Stand-in for com.opentok.android.Stream of the OpenTok video SDK (not served): the other party's
// stream in a stand-in Session.
package com.opentok.android;

/** A stream published by another party of the session. */
public class Stream {
    private final String streamId;

    Stream(String streamId) {
        this.streamId = streamId;
    }

    public String getStreamId() {
        return streamId;
    }
}
