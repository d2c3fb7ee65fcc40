// Stand-in for com.opentok.android.Session of the OpenTok video SDK (not served): a session that
// "connects" locally, without network or media, so the video-call screen can run.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A video session. connect(token) succeeds for any non-empty token: onConnected follows, then
 * onStreamReceived with the stream of the other party (the stand-in always has one). An empty token
 * gives onError. Listener calls arrive on the main thread after the calling method has returned,
 * as with a real connection.
 */
public class Session {
    /** The session's events, as EvvavelVideoCallActivity handles them. */
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public static class Builder {
        private final String sessionId;

        /** The stand-in renders nothing, so it needs no context. */
        public Builder(Context context, String sessionId) {
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String sessionId;
    private SessionListener listener;
    private boolean connected;

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(final String token) {
        mainHandler.post(() -> {
            if (token == null || token.isEmpty()) {
                reportError("Cannot connect to session " + sessionId + ": the token is empty");
                return;
            }
            connected = true;
            if (listener != null) listener.onConnected(this);
            // The other party's stream, named after the session.
            mainHandler.post(() -> {
                if (connected && listener != null) {
                    listener.onStreamReceived(this, new Stream("remote-" + sessionId));
                }
            });
        });
    }

    /** Leaves the session; onDisconnected follows if it was connected. */
    public void disconnect() {
        if (!connected) return;
        connected = false;
        mainHandler.post(() -> {
            if (listener != null) listener.onDisconnected(this);
        });
    }

    /** Starts sending the publisher's camera; its preview shows that it is live. */
    public void publish(Publisher publisher) {
        if (!connected) {
            reportError("Cannot publish: session " + sessionId + " is not connected");
            return;
        }
        publisher.markLive();
    }

    /** Starts receiving the subscriber's stream; its view shows that stream. */
    public void subscribe(Subscriber subscriber) {
        if (!connected) {
            reportError("Cannot subscribe: session " + sessionId + " is not connected");
            return;
        }
        subscriber.markLive();
    }

    private void reportError(String message) {
        if (listener != null) listener.onError(this, new OpentokError(message));
    }
}
