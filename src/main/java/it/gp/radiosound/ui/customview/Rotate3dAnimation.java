/*
 * Builds a matrix for each animation frame that turns the view about a vertical line and moves it
 * along the depth axis. It uses one Camera kept by the instance. The constructor fixes every
 * parameter, and applyTransformation() derives each frame from interpolatedTime alone.
 */
package it.gp.radiosound.ui.customview;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view about the vertical axis through (centerX, centerY), from fromDegrees to
 * toDegrees. The view also moves depthZ away from the viewer over the animation when reverse is
 * true, and comes back from depthZ to its place when it is false.
 */
public class Rotate3dAnimation extends Animation {

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private final Camera camera = new Camera();

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear between the two angles: from 0 to 90 at interpolatedTime 0.5 gives 45 degrees.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();

        // save() and restore() leave the shared camera unchanged, so each frame starts with no
        // translation or rotation.
        camera.save();
        if (reverse) {
            // Depth grows from 0 to depthZ; with depthZ 300 at time 0.25 the view is 75 away.
            camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
        } else {
            // Depth shrinks from depthZ to 0; with depthZ 300 at time 0.25 it is 225.
            camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // The camera turns about the origin, so the centre is moved there and back.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
