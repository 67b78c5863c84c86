/*
 * A round swatch showing PRESETS[colorID - 1]. A click selects it and passes that colour's red,
 * green and blue parts with colorID to myOnClickListener when one is set, and onDraw adds a dark
 * grey ring while selected.
 */
package com.jaltato.oupaicar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * 预设颜色的色块（colorID 1-6），点击时选中并回调它的颜色。
 */
public class CustomColorTextView extends TextView {
    private static final int[] PRESETS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};

    public interface CustomColorTextViewListenner {
        void changeColoer(int colorID, int red, int green, int blue);
    }

    /**
     * Must stay within 1..6, or color() indexes outside PRESETS and throws.
     */
    public int colorID = 1;
    public CustomColorTextViewListenner myOnClickListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomColorTextView(Context context) {
        super(context);
        paint.setStrokeWidth(6);
        setOnClickListener(v -> {
            // Only this view is selected here; unmarking other swatches needs setdefState on them.
            setSelected(true);
            int color = color();
            if (myOnClickListener != null) {
                myOnClickListener.changeColoer(colorID, Color.red(color), Color.green(color), Color.blue(color));
            }
        });
    }

    private int color() {
        return PRESETS[colorID - 1];
    }

    /** 取消选中 */
    public void setdefState() {
        setSelected(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 4 px inset keeps the 6 px stroke, which extends 3 px outward, inside the view: a
        // 40×40 view gives radius 16 and a ring reaching 19.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 4;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color());
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        if (isSelected()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
        // super.onDraw runs last, so any text is drawn over the circle.
        super.onDraw(canvas);
    }
}
