/*
 * Draws a scrolling bar graph of audio levels. receive posts each volume to the main thread, wraps
 * it in an Amplitude with a colour from resources, appends it through addAmplitude and
 * invalidates, and onDraw then draws each stored level as a bar above the vertical centre with a
 * short translucent bar below it. width and height come from onSizeChanged, or from the measured
 * size on the first addAmplitude, and the list drops its oldest entry once the bars would fill the
 * width. setLeftOffset and setRightOffset turn an x position into a list index, and onDraw paints
 * bars outside that index range in the render colour.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends FrameLayout {
    private static final int MIN_LINE_HEIGHT = 100;
    private static final int LINE_WIDTH = 5;
    private static final int LINE_SCALE = 15;
    private static final int DEFAULT_NUM_COLUMNS = 20;
    private static final int RENDER_RANGE_TOP = 0x00;
    private static final int RENDER_RANGE_BOTTOM = 0x01;
    private static final int RENDER_RANGE_TOP_BOTTOM = 0x02;
    private Canvas mCanvas;
    private Bitmap mCanvasBitmap;
    private Rect mRect = new Rect();
    private int mRenderColor;
    private Paint mPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint mFadePaint = new Paint();
    private int mRenderRange;
    private int mBaseY;
    private float mColumnWidth;
    private float mSpace;
    private List<Amplitude> amplitudes;
    float curX = 0;
    boolean isRecording = true;
    private int leftOffset = 0;
    private int rightOffset = 0;

    private int height;
    private int width;
    private int amplitudeListSize;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        // The bar colour starts as the render colour, and linePaint gets the same colour at alpha
        // 110 of 255; onDraw replaces both per bar.
        mPaint.setColor(mRenderColor);
        mPaint.setStrokeWidth(LINE_WIDTH);
        linePaint.setStrokeWidth(LINE_WIDTH);
        linePaint.setColor(Color.argb(110, Color.red(mRenderColor), Color.green(mRenderColor), Color.blue(mRenderColor)));
        leftOffset = 0;
        rightOffset = 0;
    }

    private void init(Context context, AttributeSet attrs) {
        // Reads the colour (white by default) and the range (top by default) from the view's XML
        // attributes, then recycles the TypedArray so it can be reused.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VisualizerView);
        mRenderColor = array.getColor(R.styleable.VisualizerView_renderColor, Color.WHITE);
        mRenderRange = array.getInteger(R.styleable.VisualizerView_renderRange, RENDER_RANGE_TOP);
        array.recycle();
    }

    public void addAmplitude(Amplitude amplitude) {
        // Creates the list and captures the size here if onSizeChanged has not run yet.
        if (amplitudes == null) {
            amplitudes = new ArrayList<>();
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            rightOffset = width;
            amplitudeListSize = rightOffset / LINE_WIDTH;
        }
        amplitudes.add(amplitude);
        // With width 1080, adding the 216th bar makes 216 * 5 = 1080, so the first is removed, and
        // the list holds at most 215 bars between calls.
        if (amplitudes.size() * LINE_WIDTH>=width) {
            amplitudes.remove(0);
        }
    }

    public void callInvalidate() {
        invalidate();
    }

    public void clear() {
        // Only the bars are emptied; leftOffset and rightOffset keep their values.
        amplitudes.clear();
    }

    public void clearOffsets() {
        // The width in pixels is larger than any index the list reaches, because additions keep
        // size * 5 below width, so no bar is shaded by the right bound after this.
        rightOffset = width;
        leftOffset = 0;
    }

    public int getAmplitudeListSize() {
        // Falls back to the screen width in pixels divided by the bar spacing when the view has no
        // width yet, and never returns less than 1.
        if (amplitudeListSize <= 0) {
            amplitudeListSize = getContext().getResources().getDisplayMetrics().widthPixels / LINE_WIDTH;
        }

        return amplitudeListSize <= 0 ? 1 : amplitudeListSize;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int centerY = height / 2;
        int gap = LINE_WIDTH;
        // This local curX shadows the field; it starts at 0 and grows by 5 before each line, so
        // the n-th bar is drawn at x = 5n.
        float curX = 0;
        for (Amplitude amp : amplitudes) {
            int upColor = amp.getUpColor();
            int downColor = amp.getDownColor();

            // Amplitude does not override equals, so indexOf gives the bar's own index. With
            // leftOffset 3, bars 0 to 3 are shaded; with rightOffset 160, bars 160 and up are.
            if ((leftOffset > 0 && amplitudes.indexOf(amp) <= leftOffset)
                    || amplitudes.indexOf(amp) >= rightOffset) {
                upColor = mRenderColor;
                downColor = Color.argb(110, Color.red(upColor), Color.green(mRenderColor), Color.blue(mRenderColor));
            }
            // The level is divided as an int before it is added, e.g. 3010 / 15 = 200, giving a
            // bar length of 300: 150 above the centre and 60 below it.
            float lineHeight = (MIN_LINE_HEIGHT + amp.getAmplitude() / LINE_SCALE);
            // Height 400 gives centerY 200; level 6000 gives 500, whose half of 250 is over 200,
            // so the length becomes (200 - 50) * 2 = 300 and the bar stops 50 pixels from the top.
            if (lineHeight / 2 > centerY) {
                lineHeight = (centerY - gap * 10) * 2;
            }
            curX += gap;
            mPaint.setColor(upColor);
            linePaint.setColor(downColor);
            canvas.drawLine(curX, centerY, curX, centerY - lineHeight / 2, mPaint);
            canvas.drawLine(curX, centerY + lineHeight / 5, curX, centerY, linePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = getMeasuredHeight();
        int measuredWidth = getMeasuredWidth();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A change of width or height updates the width, height, bar capacity and rightOffset.
        if (w != oldw || h != oldh) {
            width = w;
            height = h;
            rightOffset = w;
            amplitudeListSize = w / LINE_WIDTH;
        }
        // Sizes the new list for the number of bars that fit the new width.
        if (amplitudes == null) {
            amplitudes = new ArrayList<>(amplitudeListSize);
        }
    }


    protected void receive(final int volume) {
        // Posting to the main looper lets callers on other threads supply levels, while the list
        // is changed and invalidated on the thread that runs onDraw.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Amplitude amplitude = new Amplitude();
                amplitude.setAmplitude(volume);
                int upColor = ContextCompat.getColor(getContext(), R.color.ad_button_text_color);
                amplitude.setUpColor(upColor);
                amplitude.setDownColor(Color.argb(110, Color.red(upColor), Color.green(upColor), Color.blue(upColor)));
                addAmplitude(amplitude);
                callInvalidate();
            }
        });
    }

    public void setBaseY(int baseY) {
        mBaseY = baseY;
    }

    /**
     * Stores one bar: its raw level and the colours for its part above and below the centre.
     */
    private class Amplitude {
        private int amplitude;
        private int upColor;
        private int downColor;


        public int getAmplitude() {
            return amplitude;
        }


        public int getDownColor() {
            return downColor;
        }

        public int getUpColor() {
            return upColor;
        }


        public void setAmplitude(int amplitude) {
            this.amplitude = amplitude;
        }

        public void setDownColor(int downColor) {
            this.downColor = downColor;
        }


        public void setUpColor(int upColor) {
            this.upColor = upColor;
        }
    }

    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    public void setLeftOffset(final int x) {
        // Needs a width above zero, or the integer division throws ArithmeticException. The
        // percent is cut to an int before scaling: width 1000, x 250 and 200 bars give 25% and
        // then index 50.
        leftOffset = Math.round(((float) (100 * x / width)) * amplitudes.size() / 100.0f);
        callInvalidate();
    }


    public void setRightOffset(final int x) {
        // Width 1000, x 800 and 200 bars give (200 * 100 / 1000) = 20%, which is 40 bars, so
        // rightOffset = 200 - 40 = 160.
        rightOffset = amplitudes.size() - Math.round(((float) (100 * (width - x) / width)) * amplitudes.size() / 100.0f);
        callInvalidate();
    }
}
