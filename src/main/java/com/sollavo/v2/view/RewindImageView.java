/*
 * An image view that passes each touch event to an optional listener before the usual image-view
 * handling runs. The listener only observes: onTouchEvent still returns the superclass result, so
 * clicks and focus behave as in AppCompatImageView.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class RewindImageView extends AppCompatImageView {
    EventListenerHandler listener;

    public RewindImageView(Context context) {
        super(context);
    }

    public RewindImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RewindImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null)
        listener.onGetEvent(this, event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Passing null stops the reporting.
     */
    public void setOnEventListener(EventListenerHandler listener){
        this.listener = listener;
    }

    /**
     * Receives this view and the unmodified touch event.
     */
    public interface EventListenerHandler{
        void onGetEvent(View view, MotionEvent event);
    }
}
