package com.cymevo.visitor.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * A drop-down picker: a text view that can't be typed in, shows every entry of its adapter when
 * tapped and holds the chosen entry as its text. Once a value is shown, the floating label is
 * drawn small above it, so the field keeps its name after the hint is gone.
 */
public class CustomSpinner extends AppCompatAutoCompleteTextView {

    private CharSequence mFloatingLabel;
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomSpinner(Context context) {
        super(context);
        init();
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setKeyListener(null);
        setFocusable(false);
        setCursorVisible(false);
        mLabelPaint.setTextSize(getTextSize() * 0.6f);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getAdapter() != null) {
                    showDropDown();
                }
            }
        });
    }

    public void setFloatingLabelText(CharSequence label) {
        if (mFloatingLabel == null && label != null) {
            // room above the value for the label
            setPadding(getPaddingLeft(), getPaddingTop() + (int) mLabelPaint.getFontSpacing(),
                    getPaddingRight(), getPaddingBottom());
        }
        mFloatingLabel = label;
        invalidate();
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    // The list is never narrowed by the current value: a picker offers all of its entries.
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering("", keyCode);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFloatingLabel != null && getText().length() != 0) {
            mLabelPaint.setColor(getCurrentHintTextColor());
            canvas.drawText(mFloatingLabel, 0, mFloatingLabel.length(), getScrollX() + getPaddingLeft(),
                    getScrollY() - mLabelPaint.ascent(), mLabelPaint);
        }
    }
}
