package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shades the parts of the waveform that a trim would cut off: left of the left marker and right
 * of the right one.
 */
public class AmplitudeSelector extends View {

    private static final int LEFT_SIDE = 1;

    private final Paint paint = new Paint();
    private float leftEnd;
    private float rightStart = -1;

    public AmplitudeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(0x80, 0, 0, 0));
    }

    /** side 1: the cut part ends at endX on the left; side 2: it starts at endX on the right. */
    public void setDrawRect(float endX, int side) {
        if (side == LEFT_SIDE) {
            leftEnd = endX;
        } else {
            rightStart = endX;
        }
        invalidate();
    }

    public void clear() {
        leftEnd = 0;
        rightStart = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (leftEnd > 0) {
            canvas.drawRect(0, 0, leftEnd, getHeight(), paint);
        }
        if (rightStart >= 0) {
            canvas.drawRect(rightStart, 0, getWidth(), getHeight(), paint);
        }
    }
}
