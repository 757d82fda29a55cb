/*
 * Pinch-zooms and pans an image by keeping a zoom matrix that is laid over the base fit the scale
 * type computes. Each touch event goes first to the ScaleGestureDetector, whose onScale clamps the
 * factor so the total scale stays between 1 and MAX_SCALE. A move pans only while zoomed and while
 * no pinch is in progress. applyZoom is the one place the image matrix changes: at 1x it goes back
 * to FIT_CENTER, otherwise it combines the captured fit with the zoom.
 */
package com.obrovan.ajt.custom_view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image that zooms with a pinch (1x to 4x) and pans while zoomed. Unzoomed, it leaves
 * horizontal swipes to the ViewPager around it.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix zoomMatrix = new Matrix();
    private final Matrix baseMatrix = new Matrix();
    private final PointF last = new PointF();
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so scale times factor lands between 1 and MAX_SCALE: at scale 2
                // a pinch factor of 3 becomes 4 / 2 = 2, and a factor of 0.3 becomes 1 / 2 = 0.5.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Back at 1x the pans and scales gathered so far are dropped, so the next zoom
                // starts from the unmoved image.
                if (scale <= 1f) {
                    zoomMatrix.reset();
                }
                applyZoom();
                return true;
            }
        });
    }

    public float getCurrentZoom() {
        return scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves during a pinch are left to the scale detector, whose postScale already
                // moves the image around the focus point.
                if (scale > 1f && !scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    applyZoom();
                }
                // last is updated on every move, zoomed or not, so a pan that follows a pinch is
                // measured from the latest finger position.
                last.set(event.getX(), event.getY());
                break;
            default:
        }
        // While zoomed, the parent is asked not to intercept, so a drag pans the image instead of
        // being taken as a swipe.
        if (scale > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return scale > 1f;
    }

    /**
     * The zoom is laid over the fit of the image to the view that the scale type gives.
     */
    private void applyZoom() {
        if (scale <= 1f) {
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        // The fit matrix is captured only when leaving the fit scale type; once in MATRIX mode
        // getImageMatrix already includes the zoom.
        if (getScaleType() != ScaleType.MATRIX) {
            baseMatrix.set(getImageMatrix());
        }
        Matrix zoomed = new Matrix(baseMatrix);
        zoomed.postConcat(zoomMatrix);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(zoomed);
    }
}
