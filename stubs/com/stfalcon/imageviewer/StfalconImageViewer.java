// Stand-in for com.stfalcon.imageviewer.StfalconImageViewer (the library is not served): a
// full-screen zoom view of an image, with only the members the SDK calls.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.stfalcon.imageviewer.loader.ImageLoader;

/**
 * Shows the first of its images in a full-screen dialog over a background colour. Pinching zooms
 * the image (1x to 5x); Back closes the viewer. The image is put into the view by the caller's
 * ImageLoader.
 */
public class StfalconImageViewer<T> {
    private static final float MAX_ZOOM = 5f;
    private static final long TRANSITION_DURATION = 200L;

    private final Builder<T> builder;
    private final Dialog dialog;

    public static class Builder<T> {
        private final Context context;
        private final T[] images;
        private final ImageLoader<T> imageLoader;
        private int backgroundColor = 0xFF000000;
        private ImageView transitionView;

        public Builder(Context context, T[] images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        public Builder<T> withBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        /** The image opens growing out of this view's size. */
        public Builder<T> withTransitionFrom(ImageView imageView) {
            transitionView = imageView;
            return this;
        }

        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.dialog.show();
            return viewer;
        }
    }

    private StfalconImageViewer(Builder<T> builder) {
        this.builder = builder;
        Context context = builder.context;

        FrameLayout container = new FrameLayout(context);
        container.setBackgroundColor(builder.backgroundColor);

        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.images.length > 0) {
            builder.imageLoader.loadImage(imageView, builder.images[0]);
        }

        final ScaleGestureDetector zoom = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = Math.max(1f, Math.min(MAX_ZOOM,
                                imageView.getScaleX() * detector.getScaleFactor()));
                        imageView.setScaleX(scale);
                        imageView.setScaleY(scale);
                        return true;
                    }
                });
        container.setOnTouchListener((view, event) -> {
            zoom.onTouchEvent(event);
            return true;
        });

        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(container);
        // The sizes are known once the shown dialog has been laid out.
        dialog.setOnShowListener(shown -> container.post(() -> startTransition(imageView, container)));
    }

    /** Grows the image from the size of the transition view to the full screen. */
    private void startTransition(ImageView imageView, FrameLayout container) {
        ImageView from = builder.transitionView;
        if (from == null || from.getWidth() == 0 || container.getWidth() == 0) return;
        float startScale = (float) from.getWidth() / container.getWidth();
        imageView.setScaleX(startScale);
        imageView.setScaleY(startScale);
        imageView.animate().scaleX(1f).scaleY(1f).setDuration(TRANSITION_DURATION).start();
    }
}
