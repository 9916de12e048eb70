/*
 * Flows a text string around one child view of this RelativeLayout. After the normal layout,
 * onLayout snaps the child's top and bottom to the text line grid and stores sorted vertical
 * boundaries, which cut the view into horizontal bands. dispatchDraw turns each band into a
 * rectangle beside the child (or across the full width where the child is absent), then makes a
 * measuring pass with a null canvas. When that pass finds the text taller than the view, it stores
 * an exact height spec for onMeasure and requests a new layout; otherwise a second pass draws the
 * text band by band before the child.
 */
package heise.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class MixedTextView extends RelativeLayout {
	public static final int DEFAULT_FONT_SIZE = 14;

	/**
	 * Positions of the three attributes in ATTRIBUTES; each index must match the order of that
	 * array, because readAttributes reads the TypedArray by these positions.
	 */
	private static final int INDEX_TEXT_SIZE = 0;

	private static final int INDEX_TEXT_COLOR = 1;

	private static final int INDEX_TEXT = 2;

	private static final int[] ATTRIBUTES = new int[] {
			android.R.attr.textSize,
			android.R.attr.textColor,
			android.R.attr.text
	};

	/**
	 * True while there is nonempty text to flow; when false, measuring, layout and drawing behave
	 * as a plain RelativeLayout.
	 */
	private boolean isTextRenderNeeded;
	private int textSize;
	private int textColor;
	private String text;
	private TextPaint textPaint;
	private int lineHeight;
	private List<Rect> renderRectangles = new ArrayList<>();
	/**
	 * Band boundaries, sorted and without duplicates, built in onLayout; null means no bands
	 * exist, so dispatchDraw draws only the child.
	 */
	private List<Integer> yCoordinates = null;
	/**
	 * Set by a measuring tryDraw pass when the text needs more room; from then on onMeasure uses
	 * heightRemeasureSpec instead of the parent's height spec.
	 */
	private boolean isRemeasureNeeded;
	private int heightRemeasureSpec;
	private int heightMeasureMode;
	private int topViewBound;
	private int bottomViewBound;
	/**
	 * Field initializers run after the super constructor returns and before readAttributes, so the
	 * metrics are ready for the default size conversion.
	 */
	private final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

	public MixedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs);

		textPaint = new TextPaint();
		textPaint.setDither(true);
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);

		// Measures the height of one text line at the current paint size. All band boundaries are
		// snapped to multiples of this value. setTextSize measures it again.
		StaticLayout staticLayout = new StaticLayout("Test", textPaint, 0, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
		lineHeight = staticLayout.getLineBottom(0) - staticLayout.getLineTop(0);

		if (text == null) {
			text = "";
		}

		if (!TextUtils.isEmpty(text)) {
			isTextRenderNeeded = true;
		}
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// The default is 14 sp in pixels, e.g. 28 px at a scaled density of 2.
		int defaultPixelDimension = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP,
				DEFAULT_FONT_SIZE,
				displayMetrics
		);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRIBUTES);

		textSize = typedArray.getDimensionPixelSize(INDEX_TEXT_SIZE, defaultPixelDimension);
		textColor = typedArray.getColor(INDEX_TEXT_COLOR, Color.BLACK);
		text = typedArray.getString(INDEX_TEXT);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!isTextRenderNeeded) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// The mode is read from the parent's spec even when the stored spec replaces it, so later
		// code still knows whether the parent fixed the height.
		heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);

		if (isRemeasureNeeded) {
			super.onMeasure(widthMeasureSpec, heightRemeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (!isTextRenderNeeded) {
			return;
		}
		// Text flows around exactly one child; any other child count throws IllegalStateException.
		Preconditions.checkState(getChildCount() == 1);

		calculateYCoordinates();
	}

	private void calculateYCoordinates() {
		HashSet<Integer> yCoordinatesSet = new HashSet<>();

		View childView = getChildAt(0);

		if (childView.getVisibility() != View.GONE) {
			// Snaps the child's top down onto the line grid measured from the top padding, e.g.
			// lineHeight 20, padding 8, child top 50: (42 / 20) * 20 + 8 = 48.
			int top = (childView.getTop() - getPaddingTop()) / lineHeight * lineHeight + getPaddingTop();
			topViewBound = top;
			yCoordinatesSet.add(top);
			// Same example with child bottom 95: 87 leaves remainder 7, so it rounds up to 100,
			// giving 108; the child's band is then 48 to 108.
			int bottom = childView.getBottom() - getPaddingTop();
			// round the child's bottom up to the next full line
			bottom = (bottom % lineHeight != 0 ? (bottom / lineHeight + 1) * lineHeight : bottom) + getPaddingTop();
			bottomViewBound = bottom;
			yCoordinatesSet.add(bottom);
		}
		yCoordinatesSet.add(getPaddingTop());
		// Closing boundary: the view height when the parent fixed it, otherwise Integer.MAX_VALUE
		// so the last band can take every remaining line.
		yCoordinatesSet.add(heightMeasureMode == MeasureSpec.EXACTLY ? getHeight() : Integer.MAX_VALUE);
		yCoordinates = new ArrayList<>(yCoordinatesSet);
		Collections.sort(yCoordinates);
	}

	private boolean tryDraw(Canvas canvas) {
		int linesRendered = 0;
		int textRendered = 0;
		boolean isMeasureMode = canvas == null;
		int textLength = text.length();
		int totalHeight = 0;

		// Each band lays out the text still left at its own width and keeps only the lines that
		// fit; the end offset of the last kept line moves textRendered forward for the next band.
		for (int i = 0; i < renderRectangles.size(); i++) {
			Rect rect = renderRectangles.get(i);
			String currentText = text.substring(textRendered);
			StaticLayout staticLayout = generateLayout(currentText, rect.width());

			// E.g. a 60 px band with lineHeight 20 holds 3 lines, fewer if the layout has fewer.
			int countOfLinesToDraw = rect.height() / lineHeight;

			if (staticLayout.getLineCount() < countOfLinesToDraw) {
				countOfLinesToDraw = staticLayout.getLineCount();
			}

			if (!isMeasureMode) {
				canvas.save();
				canvas.translate(rect.left, rect.top);
				int endPosition = staticLayout.getLineBottom(countOfLinesToDraw - 1) - staticLayout.getLineTop(0);
				// Clipping to the bottom of the kept lines hides the lines that belong to later
				// bands.
				canvas.clipRect(0, 0, rect.width(), endPosition);
				staticLayout.draw(canvas);
				canvas.restore();
			}

			textRendered += staticLayout.getLineEnd(countOfLinesToDraw - 1);
			linesRendered += countOfLinesToDraw;

			if (textRendered >= textLength) {
				break;
			}
		}

		if (isMeasureMode) {
			// E.g. 12 lines of 20 px with padding 8 and 8 need 256 px.
			totalHeight = linesRendered * lineHeight + getPaddingTop() + getPaddingBottom();

			// Grows only when the text is taller than the measured height, the current height
			// differs and the parent did not fix the height.
			if (totalHeight > getMeasuredHeight()
					&& getHeight() != totalHeight && heightMeasureMode != MeasureSpec.EXACTLY) {
				heightRemeasureSpec = MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY);
				isRemeasureNeeded = true;
				requestLayout();
				// Returning true makes dispatchDraw skip drawing this frame; the new layout pass
				// draws with the larger height.
				return true;
			}
		}

		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// no text layout has been computed yet
		if (yCoordinates == null) {
			super.dispatchDraw(canvas);
			return;
		}

		calculateRenderRectangles();

		// The measuring pass runs first so a frame that will be remeasured draws nothing.
		if (tryDraw(null)) {
			return;
		}

		tryDraw(canvas);

		super.dispatchDraw(canvas);
	}

	private void calculateRenderRectangles() {
		renderRectangles.clear();
		int left = getPaddingLeft();
		int right = getWidth() - getPaddingRight();

		// Each pair of neighbouring boundaries forms one band.
		for (int i = 0; i < yCoordinates.size() - 1; i++) {
			int top = yCoordinates.get(i);
			int bottom = yCoordinates.get(i + 1);

			Rect boundRect = getViewBoundRectangle(top, bottom);

			if (boundRect != null) {
				// Space left of the child is preferred; the right side is used only when the child
				// starts at the left padding, and a child spanning the full width leaves the band
				// without a rectangle.
				if (boundRect.left > left) {
					renderRectangles.add(new Rect(left, top, boundRect.left, bottom));
				} else if (boundRect.right < right) {
					renderRectangles.add(new Rect(boundRect.right, top, right, bottom));
				}
			} else {
				renderRectangles.add(new Rect(left, top, right, bottom));
			}
		}
	}

	private Rect getViewBoundRectangle(int top, int bottom) {
		View childView = getChildAt(0);

		if (childView.getVisibility() == View.GONE) {
			return null;
		}

		// Matches only a band lying inside the snapped child bounds.
		if (topViewBound <= top && bottomViewBound >= bottom) {
			return new Rect(childView.getLeft(), top, childView.getRight(), bottom);
		}

		return null;
	}

	private StaticLayout generateLayout(String text, int width) {
		return new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
	}

	public void setText(String text) {
		// Empty or null text only turns rendering off and drops the bands. The previous text string
		// is kept.
		if (TextUtils.isEmpty(text)) {
			isTextRenderNeeded = false;
			yCoordinates = null;
			requestLayout();
			return;
		}

		isTextRenderNeeded = true;
		this.text = text;
		requestLayout();
		invalidate();
	}

	public void setTextColor(int textColor) {
		textPaint.setColor(textColor);
		this.textColor = textColor;
		invalidate();
	}

	public void setTextSize(int unit, int size) {
		// Units other than dip, px and sp leave textSize unchanged, but the paint and line height
		// are still reapplied.
		switch (unit) {
			case TypedValue.COMPLEX_UNIT_DIP:
				textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, displayMetrics);
				break;
			case TypedValue.COMPLEX_UNIT_PX:
				textSize = size;
				break;
			case TypedValue.COMPLEX_UNIT_SP:
				textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, displayMetrics);
				break;
		}

		textPaint.setTextSize(textSize);
		StaticLayout staticLayout = new StaticLayout("Test", textPaint, 0, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
		lineHeight = staticLayout.getLineBottom(0) - staticLayout.getLineTop(0);
		requestLayout();
		invalidate();
	}

	public void setTextSize(int textSize) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
}
