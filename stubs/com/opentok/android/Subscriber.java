// Stand-in for com.opentok.android.Subscriber of the OpenTok video SDK (not served): another
// party's stream, shown as a placeholder view instead of video.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** Receives one stream of the session. Its view shows that stream. */
public class Subscriber {
    public static class Builder {
        private final Context context;
        private final Stream stream;

        public Builder(Context context, Stream stream) {
            this.context = context;
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(context, stream);
        }
    }

    private final Stream stream;
    private final PlaceholderVideoView view;

    private Subscriber(Context context, Stream stream) {
        this.stream = stream;
        view = new PlaceholderVideoView(context, Color.rgb(0, 48, 135), "Connecting...");
    }

    public View getView() {
        return view;
    }

    /** Called by Session.subscribe: the view shows the stream it receives. */
    void markLive() {
        view.setText("Video: " + stream.getStreamId());
    }
}
