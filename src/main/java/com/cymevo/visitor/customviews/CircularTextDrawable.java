/*
 * Paints a filled shape with white bold text centred on it. The builder picks a rectangle or an
 * oval, the constructor sets the fill colour and the text paint once, and draw sizes and places
 * the text from the current bounds on every call.
 */
package com.cymevo.visitor.customviews;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * A badge: a shape filled with one colour and a short text (e.g. an initial) centred on it in
 * white. Made with builder().round().build(text, color) for a circle.
 */
public class CircularTextDrawable extends ShapeDrawable {

    private final String mText;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CircularTextDrawable(Shape shape, String text, int color) {
        super(shape);
        mText = text;
        getPaint().setColor(color);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // The text size is half the shorter side, so 96x64 bounds give 32px text. It is set on
        // each draw, so it follows any change of bounds.
        mTextPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // Ascent is negative and descent positive, so their half-sum moves the baseline until the
        // glyphs' middle sits on the centre; ascent -30 and descent 8 put the baseline at centreY
        // + 11.
        float baseline = r.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, r.exactCenterX(), baseline, mTextPaint);
    }

    public static class Builder {
        /**
         * The shape stays a rectangle unless round() is called before build.
         */
        private Shape mShape = new RectShape();

        public Builder round() {
            mShape = new OvalShape();
            return this;
        }

        public CircularTextDrawable build(String text, int color) {
            return new CircularTextDrawable(mShape, text, color);
        }
    }
}
