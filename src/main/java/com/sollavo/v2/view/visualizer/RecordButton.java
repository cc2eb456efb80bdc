package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The shout-out page's main button: a round button whose colour shows the recorder's state (red
 * to record, dark while recording, blue in trim mode, grey while sending).
 */
public class RecordButton extends View {

    public enum RecordState {
        INITIAL, RECORDING, RECORD_PAUSED, PAUSED_EDIT, PLAYING_EDIT, UPLOADING, UPLOADED
    }

    private static final float DOWNSCALED = 0.7f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecordState state = RecordState.INITIAL;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public RecordState getButtonState() {
        return state;
    }

    public void setButtonState(RecordState state) {
        this.state = state;
        invalidate();
    }

    /** Makes room for the waveform while a recording is on the page. */
    public void downscale() {
        setScaleX(DOWNSCALED);
        setScaleY(DOWNSCALED);
    }

    public void upscale() {
        setScaleX(1f);
        setScaleY(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (state) {
            case RECORDING:
                paint.setColor(Color.rgb(0x42, 0x42, 0x42));
                break;
            case PAUSED_EDIT:
            case PLAYING_EDIT:
                paint.setColor(Color.rgb(0x19, 0x76, 0xD2));
                break;
            case UPLOADING:
            case UPLOADED:
                paint.setColor(Color.rgb(0x9E, 0x9E, 0x9E));
                break;
            default:
                paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
                break;
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
