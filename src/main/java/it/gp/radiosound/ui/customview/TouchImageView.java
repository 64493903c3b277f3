/*
 * Draws its image through one Matrix. fitImage() rebuilds it from scratch on a size, image or zoom
 * change; otherwise it is changed step by step, scaled about the fingers by the scale detector or
 * translated by a one-finger move. After each step, keepInView() shifts the image back so it
 * covers the view or sits centred in it. The zoom field is the scale relative to the fitted image,
 * kept within MIN_ZOOM and MAX_ZOOM, and it decides whether dragging is allowed.
 */
package it.gp.radiosound.ui.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose image can be pinch-zoomed from 1 (the whole image fits the view, centred) to
 * 4 times that, about the fingers' focus, and dragged while zoomed in.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 4.0f;

    private Matrix zoomMatrix;
    private ScaleGestureDetector scaleDetector;
    private float zoom = MIN_ZOOM;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        zoomMatrix = new Matrix();
        // MATRIX makes the view draw with the matrix passed to setImageMatrix(); other scale types
        // would ignore it.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the product and applies only the ratio actually used: at zoom 3.5 a
                // factor of 1.5 gives newZoom 4, so the factor becomes 4/3.5, about 1.14, and the
                // matrix stays in step with zoom.
                float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
        // Returns early while the view has no size yet; onSizeChanged() fits the image once layout
        // gives it one.
        fitImage();
    }

    /**
     * Sets the zoom (1 = fit), about the centre of the view.
     */
    public void setZoom(float zoom) {
        // Clamped, so setZoom(10) gives 4; any pan is lost because fitImage() rebuilds the matrix
        // about the centre.
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set an image before init() has run.
        if (zoomMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // No drag during a pinch, with several fingers down, or at zoom 1, where
                // keepInView() would centre the image anyway.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && zoom > MIN_ZOOM) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInView();
                }
                // Updated on every move, even when nothing is dragged, so the next drag step does
                // not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger goes on dragging from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        // The event is always consumed, since a view that refuses ACTION_DOWN gets no further
        // events of that gesture.
        return true;
    }

    /**
     * Fits the image into the view, centred, then applies the current zoom about the centre.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // With no size before layout, or a drawable without an intrinsic size (which reports -1),
        // the mapping would be meaningless, so the matrix is left as it is.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF imageRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
        // Example: a 400x200 image in a 200x200 view scales by 0.5 to 200x100 and sits 50 down;
        // zoom 2 about (100,100) then gives 400x200 from (-100,0) to (300,200).
        zoomMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
        zoomMatrix.postScale(zoom, zoom, getWidth() / 2.0f, getHeight() / 2.0f);
        setImageMatrix(zoomMatrix);
    }

    /**
     * Centres the image along a side where it is smaller than the view, and otherwise leaves no gap
     * between its edges and the view's.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the image bounds through the current matrix, giving where the image is drawn in
        // view coordinates.
        zoomMatrix.mapRect(rect);
        zoomMatrix.postTranslate(correction(rect.left, rect.right, getWidth()),
                correction(rect.top, rect.bottom, getHeight()));
        setImageMatrix(zoomMatrix);
    }

    /**
     * Returns the shift along one axis. With size 100, the span 10..70 is narrower and moves by
     * 40/2 - 10 = 10, to 20..80. The wider span 30..230 has a gap at the start and moves by -30.
     * The span -50..90 has a gap at the end and moves by 10.
     */
    private static float correction(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2.0f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
