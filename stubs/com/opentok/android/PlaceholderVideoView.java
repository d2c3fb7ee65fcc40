// Part of the stand-in of the OpenTok video SDK (not served): the plain view that takes the place of
// a rendered video in the stand-in Publisher and Subscriber.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A coloured box with a label instead of video frames. */
class PlaceholderVideoView extends TextView {
    PlaceholderVideoView(Context context, int color, String label) {
        super(context);
        setBackgroundColor(color);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText(label);
    }
}
