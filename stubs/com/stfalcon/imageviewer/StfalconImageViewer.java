package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.stfalcon.imageviewer.listeners.OnDismissListener;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

/**
 * Stand-in for StfalconImageViewer (com.github.stfalcon-studio, not served here): a full-screen
 * dialog that shows one image of the list through the caller's ImageLoader; a tap moves to the
 * next image, back closes it. No transition animation from the caller's view.
 */
public class StfalconImageViewer<T> {
    private final Builder<T> builder;
    private int position;

    private StfalconImageViewer(Builder<T> builder) {
        this.builder = builder;
        this.position = builder.startPosition;
    }

    private void show() {
        final ImageView imageView = new ImageView(builder.context);
        imageView.setBackgroundColor(builder.backgroundColor);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // No zoom or swipe-to-dismiss, unlike the library; only back or a dismiss call closes it.
        Dialog dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(imageView);
        dialog.setOnDismissListener(d -> {
            if (builder.dismissListener != null) builder.dismissListener.onDismiss();
        });
        // A tap steps forward and wraps, e.g. position 2 of 3 goes to 0; the library moves by
        // swiping and does not wrap.
        imageView.setOnClickListener(v -> {
            if (builder.images.size() > 1) {
                position = (position + 1) % builder.images.size();
                builder.imageLoader.loadImage(imageView, builder.images.get(position));
                if (builder.imageChangeListener != null) builder.imageChangeListener.onImageChange(position);
            }
        });
        if (!builder.images.isEmpty()) {
            builder.imageLoader.loadImage(imageView, builder.images.get(position));
        }
        dialog.show();
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;
        private int startPosition;
        private int backgroundColor = 0xFF000000;
        private OnImageChangeListener imageChangeListener;
        private OnDismissListener dismissListener;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        public Builder<T> withStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> withTransitionFrom(ImageView imageView) {
            return this;
        }

        public Builder<T> withBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder<T> withImageChangeListener(OnImageChangeListener listener) {
            this.imageChangeListener = listener;
            return this;
        }

        public Builder<T> withDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            viewer.show();
            return viewer;
        }
    }
}
