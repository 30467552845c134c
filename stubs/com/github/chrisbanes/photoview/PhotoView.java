package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView (com.github.chrisbanes.photoview, not served): an ImageView that reports a single tap
 * that lands on the shown photo to its OnPhotoTapListener, with the tap's place as fractions of the photo.
 * The library's zoom gestures are not part of it.
 */
public class PhotoView extends ImageView {
    private OnPhotoTapListener photoTapListener;
    private final GestureDetector tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Drawable drawable = getDrawable();
            if (photoTapListener == null || drawable == null) {
                return false;
            }
            RectF shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getImageMatrix().mapRect(shown);
            shown.offset(getPaddingLeft(), getPaddingTop());
            // A tap off the photo is dropped; the library reports it to an
            // OnOutsidePhotoTapListener, which this stub lacks.
            if (!shown.contains(event.getX(), event.getY())) {
                return false;
            }
            photoTapListener.onPhotoTap(PhotoView.this,
                    (event.getX() - shown.left) / shown.width(), (event.getY() - shown.top) / shown.height());
            return true;
        }
    });

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return tapDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
