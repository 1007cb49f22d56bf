/*
 * Stand-in for the vertical step view of the StepView library (com.vinay.stepview; no registry
 * serves the library), written from PatrolRouteScan's calls: draws the steps top to bottom (or
 * bottom to top when reversed), each as its state's icon (a circle of the given radius) joined by
 * lines, with the step's name beside it in its state's text colour.
 */
package com.vinay.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.vinay.stepview.models.Step;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays steps out in a single column: onMeasure sizes the view to n circles of twice circleRadius
 * plus n−1 connecting lines of lineLength (three steps at 12dp and 50dp give 24+24+24+50+50 =
 * 172dp high) and to the widest step name, and onDraw walks the rows at the same pitch, mapping
 * each row through stepAt so that reversing only changes which step sits where. Every setter ends
 * in refresh(), which requests a layout and a redraw and returns the view, so calls can be
 * chained; a state without an icon is drawn as a filled circle in its text colour.
 */
public class VerticalStepView extends View {

    private List<Step> steps = new ArrayList<>();
    private boolean reverse = false;

    private Drawable completedIcon, notCompletedIcon, currentIcon;
    private int completedTextColor = Color.BLACK, notCompletedTextColor = Color.GRAY, currentTextColor = Color.BLACK;
    private int completedLineColor = Color.GRAY, notCompletedLineColor = Color.LTGRAY;
    private float circleRadius, lineLength, gap;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VerticalStepView(Context context) {
        this(context, null);
    }

    public VerticalStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circleRadius = dp(12);
        lineLength = dp(50);
        gap = dp(4);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        linePaint.setStrokeWidth(dp(2));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public VerticalStepView setReverse(boolean reverse) {
        this.reverse = reverse;
        return refresh();
    }

    public VerticalStepView setSteps(List<Step> steps) {
        this.steps = steps;
        return refresh();
    }

    public VerticalStepView setCompletedStepIcon(Drawable icon) {
        completedIcon = icon;
        return refresh();
    }

    public VerticalStepView setNotCompletedStepIcon(Drawable icon) {
        notCompletedIcon = icon;
        return refresh();
    }

    public VerticalStepView setCurrentStepIcon(Drawable icon) {
        currentIcon = icon;
        return refresh();
    }

    public VerticalStepView setCompletedStepTextColor(int color) {
        completedTextColor = color;
        return refresh();
    }

    public VerticalStepView setNotCompletedStepTextColor(int color) {
        notCompletedTextColor = color;
        return refresh();
    }

    public VerticalStepView setCurrentStepTextColor(int color) {
        currentTextColor = color;
        return refresh();
    }

    public VerticalStepView setCompletedLineColor(int color) {
        completedLineColor = color;
        return refresh();
    }

    public VerticalStepView setNotCompletedLineColor(int color) {
        notCompletedLineColor = color;
        return refresh();
    }

    /** Text size in sp. */
    public VerticalStepView setTextSize(int sp) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        return refresh();
    }

    /** Radius in dp. */
    public VerticalStepView setCircleRadius(float radius) {
        circleRadius = dp(radius);
        return refresh();
    }

    /** Length of the line between two steps, in dp. */
    public VerticalStepView setLineLength(float length) {
        lineLength = dp(length);
        return refresh();
    }

    /** Redraws after the steps' states have changed. */
    public void onIndicatorUpdated() {
        refresh();
    }

    private VerticalStepView refresh() {
        requestLayout();
        invalidate();
        return this;
    }

    private Step stepAt(int row) {
        return steps.get(reverse ? steps.size() - 1 - row : row);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n = steps.size();
        float height = n == 0 ? 0 : n * 2 * circleRadius + (n - 1) * lineLength;
        float width = 2 * circleRadius + 2 * gap;
        float textWidth = 0;
        for (Step step : steps) {
            textWidth = Math.max(textWidth, textPaint.measureText(step.getName() == null ? "" : step.getName()));
        }
        width += textWidth;
        setMeasuredDimension(resolveSize((int) Math.ceil(width) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) Math.ceil(height) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getPaddingLeft() + circleRadius;
        float textX = cx + circleRadius + 2 * gap;
        float pitch = 2 * circleRadius + lineLength;

        for (int row = 0; row < steps.size(); row++) {
            Step step = stepAt(row);
            float cy = getPaddingTop() + circleRadius + row * pitch;

            if (row + 1 < steps.size()) {
                linePaint.setColor(step.getState() == Step.State.COMPLETED ? completedLineColor : notCompletedLineColor);
                canvas.drawLine(cx, cy + circleRadius + gap, cx, cy + pitch - circleRadius - gap, linePaint);
            }

            Drawable icon;
            int textColor;
            if (step.getState() == Step.State.COMPLETED) {
                icon = completedIcon;
                textColor = completedTextColor;
            } else if (step.getState() == Step.State.CURRENT) {
                icon = currentIcon;
                textColor = currentTextColor;
            } else {
                icon = notCompletedIcon;
                textColor = notCompletedTextColor;
            }
            if (icon != null) {
                icon.setBounds((int) (cx - circleRadius), (int) (cy - circleRadius), (int) (cx + circleRadius), (int) (cy + circleRadius));
                icon.draw(canvas);
            } else {
                linePaint.setColor(textColor);
                canvas.drawCircle(cx, cy, circleRadius, linePaint);
            }

            textPaint.setColor(textColor);
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(step.getName() == null ? "" : step.getName(), textX, baseline, textPaint);
        }
    }
}
