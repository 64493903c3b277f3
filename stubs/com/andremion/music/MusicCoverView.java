// Stand-in for the music-cover-view library (com.andremion.music), which is not served: a cover
// image that rotates while running and morphs between a circle and a square.
package com.andremion.music;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class MusicCoverView extends ImageView implements Animatable {

    public interface Callbacks {
        void onMorphEnd(MusicCoverView coverView);

        void onRotateEnd(MusicCoverView coverView);
    }

    private static final long ROTATION_MS = 20000;
    private static final long MORPH_MS = 300;

    private final Path clip = new Path();
    private Callbacks callbacks;
    private ObjectAnimator rotation;
    private boolean circle = true;
    /** 0 draws the full square, 1 the inscribed circle. */
    private float roundness = 1f;

    public MusicCoverView(Context context) {
        super(context);
    }

    public MusicCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }
        rotation = ObjectAnimator.ofFloat(this, View.ROTATION, getRotation(), getRotation() + 360f);
        rotation.setDuration(ROTATION_MS);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.start();
    }

    @Override
    public void stop() {
        if (!isRunning()) {
            return;
        }
        rotation.cancel();
        rotation = null;
        setRotation(0f);
        if (callbacks != null) {
            callbacks.onRotateEnd(this);
        }
    }

    @Override
    public boolean isRunning() {
        return rotation != null && rotation.isStarted();
    }

    /** Toggles between the circle and the square shape, then reports onMorphEnd. */
    public void morph() {
        circle = !circle;
        ValueAnimator animator = ValueAnimator.ofFloat(roundness, circle ? 1f : 0f);
        animator.setDuration(MORPH_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                roundness = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callbacks != null) {
                    callbacks.onMorphEnd(MusicCoverView.this);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The clip circle grows from the inscribed circle (round cover) to the one through the
        // corners (whole square).
        float inner = Math.min(w, h) / 2f;
        float outer = (float) Math.hypot(w, h) / 2f;
        clip.reset();
        clip.addCircle(w / 2f, h / 2f, outer + (inner - outer) * roundness, Path.Direction.CW);
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
