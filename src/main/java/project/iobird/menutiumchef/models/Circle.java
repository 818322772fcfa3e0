/*
 * Custom view that strokes an arc, red by default, starting at twelve o'clock and sweeping
 * clockwise by the current angle. setAngle and setColor only change state, so callers must trigger
 * a redraw themselves.
 */
package project.iobird.menutiumchef.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.auth.FirebaseHelper;

public class Circle extends View {
    private static final int START_ANGLE_POINT = -90;
    private final Paint paint;
    private final RectF rect;
    private float angle;

    /**
     * The arc box is a quarter of the cell height wide, offset by a stroke one eighth of that. For
     * example, a cell of 160 gives a 5 px stroke and a box from 5 to 45. The arc starts as a full
     * circle.
     */
    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        int cellHeight = FirebaseHelper.getCellHeight(context);
        int radius = cellHeight / 4;
        int strokeWidth = radius / 8;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(strokeWidth);
        this.paint.setColor(Color.RED);
        this.rect = new RectF(strokeWidth, strokeWidth, radius + strokeWidth, radius + strokeWidth);
        this.angle = 360;

    }

    public float getAngle() {
        return angle;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(rect, START_ANGLE_POINT, angle, false, paint);
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setColor(int color) {
        this.paint.setColor(color);
    }
}
