/*
 * Turns raw touches on the marker into a drag report for one listener: a start and each move, with
 * the finger's screen x, then an end. Registering the listener installs a touch handler that
 * consumes every event, so the marker keeps the whole gesture to itself.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A trim marker over the waveform. Its listener hears the drag in screen x coordinates: where it
 * started, each move, and its end.
 */
public class EditMarkerView extends View {

    public interface EditMarkerListener {
        void markerTouchStart(EditMarkerView marker, float x);

        void markerTouchMove(EditMarkerView marker, float x);

        void markerTouchEnd(EditMarkerView marker);
    }

    public EditMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchListener(final EditMarkerListener listener) {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // getRawX is a screen coordinate, not view-local, so the value stays
                        // steady even when the marker moves under the finger.
                        listener.markerTouchStart(EditMarkerView.this, event.getRawX());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        listener.markerTouchMove(EditMarkerView.this, event.getRawX());
                        break;
                    case MotionEvent.ACTION_UP:
                    // A cancelled gesture closes the drag the same way a lift does.
                    case MotionEvent.ACTION_CANCEL:
                        listener.markerTouchEnd(EditMarkerView.this);
                        break;
                    default:
                        break;
                }
                // Returning true claims ACTION_DOWN, which is what lets the later MOVE and UP
                // events of the gesture arrive here.
                return true;
            }
        });
    }
}
