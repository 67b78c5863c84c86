/*
 * Draws a colour wheel and turns touches into fully bright HSV colours: the angle around the
 * centre gives the hue, the distance from it the saturation. onSizeChanged rebuilds both shaders
 * for the new size, onDraw layers the hue sweep, a white fade and the marker ring, and
 * onTouchEvent moves the marker and reports the colour.
 */
package com.jaltato.oupaicar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 色环：角度决定色相，到圆心的距离决定饱和度，触摸或拖动时回调所选颜色。
 */
public class ColorPickView extends View {
    /**
     * Evenly spaced stops with red at both ends, so the sweep closes without a seam at 0°.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    public interface OnColorChangedListener {
        void onColorChange(int color);
    }

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangedListener listener;
    private float markerX = -1;
    private float markerY = -1;

    public ColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4);
        markerPaint.setColor(Color.BLACK);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        wheelPaint.setShader(new SweepGradient(w / 2f, h / 2f, HUES, null));
        // RadialGradient rejects a radius that is not positive, so the fade waits until the view
        // has a size.
        if (radius() > 0) {
            whitePaint.setShader(new RadialGradient(w / 2f, h / 2f, radius(), Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), wheelPaint);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius(), whitePaint);
        if (markerX >= 0) {
            canvas.drawCircle(markerX, markerY, 12, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Accepting ACTION_DOWN is what lets the later MOVE and UP events arrive.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float distance = (float) Math.hypot(dx, dy);
        if (radius() <= 0) {
            return true;
        }
        float saturation = Math.min(distance / radius(), 1f);
        // Screen y grows downward, so atan2 runs clockwise like the sweep; adding 360 and taking %
        // 360 maps -180..180 to 0..360. Example: a touch at dx = r, dy = 0 gives hue 0 and
        // saturation 1, which is red.
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        // Inside the wheel this is the touch point; outside it the point is projected onto the rim
        // (r = 100, dx = 200 gives centre + 100). max(distance, 1) avoids dividing by zero at the
        // centre.
        markerX = getWidth() / 2f + dx * saturation * radius() / Math.max(distance, 1f);
        markerY = getHeight() / 2f + dy * saturation * radius() / Math.max(distance, 1f);
        invalidate();
        if (listener != null) {
            listener.onColorChange(Color.HSVToColor(new float[]{hue, saturation, 1f}));
        }
        return true;
    }
}
