// Stand-in for com.opentok.android.Publisher of the OpenTok video SDK (not served): the user's own
// camera, shown as a placeholder view instead of a camera preview.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** The user's camera and microphone. Its view is the preview. */
public class Publisher {
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }

    private final PlaceholderVideoView view;

    private Publisher(Context context) {
        view = new PlaceholderVideoView(context, Color.DKGRAY, "Camera");
    }

    public View getView() {
        return view;
    }

    /** Called by Session.publish: the preview says that the camera is being sent. */
    void markLive() {
        view.setText("Camera (live)");
    }
}
