// Stand-in for com.stfalcon.imageviewer.loader.ImageLoader of StfalconImageViewer (not served): how
// the viewer asks its caller to put an image into its view.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

/** Loads the image described by image into imageView. */
public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
