/*
 * Draws an EditText as a row of underlined slots, one for each allowed character, in place of the
 * usual background. init converts the dp defaults to pixels, reads android:maxLength as the slot
 * count, writes theme colors into mColors, blocks the copy/paste action mode and installs a tap
 * handler. On every draw, onDraw splits the padded width into slots, draws a line under each slot
 * and centers each typed character above its line, and updateColorForLines picks the stroke and
 * color for each line through mStateColor.
 */
package com.cymevo.visitor.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.cymevo.visitor.R;

public class PinEntryEditText extends AppCompatEditText {

	public static final String XML_NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android";

	/** Instance variables */
	private float mSpace = 8;
	//8 dp by default, space between the lines
	private float mCharSize;
	// Character size for the desired text size
	private float mNumChars = 4;
	private float mLineSpacing = 8;//8dp by default, height of the text from our lines
	private int mMaxLength = 4;
	private View.OnClickListener mClickListener;
	private float mLineStroke = 1.3f;//1.3dp by default
	private float mLineStrokeSelected = 2f;//2dp by default
	private Paint mLinesPaint;

	/**
	 * State specs are matched in order, so a query holding state_selected gets mColors[0] and a
	 * query holding only state_focused gets mColors[1].
	 */
	int[][] mStates=new int[][]{
			new int[]{android.R.attr.state_selected}, // selected
			new int[]{android.R.attr.state_focused}, // focused
			new int[]{-android.R.attr.state_focused} // unfocused
	};
	int[] mColors=new int[]{
			Color.RED,
			Color.BLACK,
			Color.BLUE
	};
	/**
	 * Built from mColors during field initialization, which runs before init writes the theme
	 * colors into that array.
	 */
	ColorStateList mStateColor=new ColorStateList(mStates,mColors);

	public PinEntryEditText(Context context) {
		super(context);
		init(context, null);
	}

	public PinEntryEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PinEntryEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Screen density in pixels per dp; at density 2 the 8 dp gap becomes 16 px and the 1.3 dp
		// stroke becomes 2.6 px.
		float multi = context.getResources().getDisplayMetrics().density;
		mLineStroke = multi * mLineStroke;
		mLineStrokeSelected = multi * mLineStrokeSelected;//convert to density appropriate pixels
		mLinesPaint = new Paint(getPaint());
		mLinesPaint.setStrokeWidth(mLineStroke);
		if ( !isInEditMode() )
		{
			TypedValue colorPrimaryTypedValue = new TypedValue();
			Resources.Theme theme = context.getTheme();
			theme.resolveAttribute(R.attr.colorPrimary, colorPrimaryTypedValue, true);
			int colorPrimary = colorPrimaryTypedValue.data;
			mColors[0]=colorPrimary;


			TypedValue colorAccentTypedValue = new TypedValue();
			theme.resolveAttribute(R.attr.colorAccent, colorAccentTypedValue, true);
			int colorAccent = colorAccentTypedValue.data;

			mColors[1]=colorAccent;
			TypedValue colorControlNormalTypedValue = new TypedValue();
			theme.resolveAttribute(R.attr.colorPrimary, colorControlNormalTypedValue, true);
			int colorControlNormal = colorControlNormalTypedValue.data;
			mColors[2]=colorControlNormal;
		}
		// Removes the default background so only the slot lines drawn in onDraw show.
		setBackgroundResource(0);
		mSpace = multi * mSpace; //convert to pixels for our density
		mLineSpacing = multi * mLineSpacing;
		// Reads the raw android:maxLength value and falls back to 4. attrs is null when the view
		// is created with only a context, and the default of 4 is used then.
		mNumChars = attrs != null ? attrs.getAttributeIntValue(XML_NAMESPACE_ANDROID, "maxLength", 4) : 4;
		mMaxLength = (int) mNumChars;
		//Disable copy paste
		super.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
			}

			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}
		});
		// When tapped, move cursor to end of text.
		super.setOnClickListener(v -> {
			setSelection(getText().length());
			if (mClickListener != null) {
				mClickListener.onClick(v);
			}
		});
	}

	/**
	 * Only stores the caller's listener; the internal listener set in init first moves the cursor
	 * to the end and then forwards the click here.
	 */
	public void setOnClickListener(OnClickListener l) {
		mClickListener = l;
	}

	public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
		throw new RuntimeException("setCustomSelectionActionModeCallback() not supported.");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Slot width example: 300 px wide, no padding, a 16 px gap and 4 slots give (300 - 16*3) /
		// 4 = 63 px, so the lines start at 0, 79, 158 and 237 and the last one ends at 300.
		int availableWidth = getWidth() - getPaddingRight() - getPaddingLeft();
		if (mSpace < 0) {
			mCharSize = (availableWidth / (mNumChars * 2 - 1));
		} else {
			mCharSize = (availableWidth - (mSpace * (mNumChars - 1))) / mNumChars;
		}

		int startX = getPaddingLeft();
		int bottom = getHeight() - getPaddingBottom();

		Editable text = getText();
		int textLength = text.length();
		float[] textWidths = new float[textLength];
		getPaint().getTextWidths(getText(), 0, textLength, textWidths);
		// Draw the lines
		for (int i = 0; i < mNumChars; i++) {
			// Only the slot whose index equals the text length, the first empty slot, is flagged
			// as next.
			updateColorForLines(i == textLength, i);
			canvas.drawLine(startX, bottom, startX + mCharSize, bottom, mLinesPaint);
			// If char is in text, draw it
			if (getText().length() > i) {
				float middle2 = startX + mCharSize / 2;
				// Centers the glyph in its slot by subtracting half its measured width, with the
				// baseline mLineSpacing above the line; characters past mNumChars get no slot and
				// are not drawn.
				canvas.drawText(text, i, i + 1, middle2 - textWidths[i] / 2, bottom - mLineSpacing, getPaint());

			}
			if (mSpace < 0) {
				startX += mCharSize * 2;
			} else {
				startX += mCharSize + mSpace;
			}
		}
	}

	/**
	 * Returns the color of the first spec in mStates that matches the given state, or black if
	 * none does.
	 */
	private int getColorForState(int...state){
		return mStateColor.getColorForState(state,Color.BLACK);
	}
	/**
	 * mLinesPaint is shared by all slots. When the view is unfocused, a slot that is neither index
	 * 0 nor next keeps the color set for the slot before it. When it is focused, every line gets
	 * the thicker stroke and the selected color.
	 */
	private void updateColorForLines(boolean next, int index) {
		if (isFocused()) {
			mLinesPaint.setStrokeWidth(mLineStrokeSelected);
			mLinesPaint.setColor(getColorForState(android.R.attr.state_selected));
		} else {
			mLinesPaint.setStrokeWidth(mLineStroke);
			if(index==0){
				mLinesPaint.setColor(getColorForState(android.R.attr.state_selected));

			}
			if (next) {
				mLinesPaint.setColor(getColorForState(android.R.attr.state_focused));

			}
		}
	}
}
