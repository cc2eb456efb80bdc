package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A Fresco image view whose height follows its width at a given width/height ratio, unless it is
 * told to take the size its parent measures.
 */
public class RatioImageView extends SimpleDraweeView {

    private float imageRatio;
    private boolean useMeasuredDimension;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Width over height; 0 or less keeps no ratio. */
    public void setImageRatio(float ratio) {
        if (ratio != imageRatio) {
            imageRatio = ratio;
            requestLayout();
        }
    }

    /** True: the view takes the size its parent gives it and keeps no ratio. */
    public void useMeasuredDimension(boolean use) {
        if (use != useMeasuredDimension) {
            useMeasuredDimension = use;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (useMeasuredDimension || imageRatio <= 0 || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = resolveSize(Math.round(width / imageRatio), heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
