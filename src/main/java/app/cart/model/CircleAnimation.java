/*
 * Animates a Circle's angle from the value it has when the animation is built or updated up to a
 * fixed 360, setting the interpolated angle on each frame and then calling requestLayout on the
 * circle.
 */
package app.cart.model;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import project.iobird.menutiumchef.models.Circle;

public class CircleAnimation extends Animation {
    private Circle circle;

    private float oldAngle;
    private float newAngle;

    public CircleAnimation(Circle circle) {
        this.oldAngle = circle.getAngle();
        this.newAngle = 360;
        this.circle = circle;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend between the two angles: with oldAngle 90 at interpolatedTime 0.5, angle is
        // 90 + 270 * 0.5 = 225.
        float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);

        circle.setAngle(angle);
        circle.requestLayout();
    }

    /**
     * Rebinds the animation and takes the circle's current angle as the new start, so an instance
     * can be reused before restarting it.
     */
    public void updateCircle(Circle circle) {
        this.oldAngle = circle.getAngle();
        this.newAngle = 360;
        this.circle = circle;
    }
}
