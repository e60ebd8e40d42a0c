/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions along the axes chosen by the
 * fixed attribute, optionally capping the available space at a fraction of a named ancestor's
 * size. The constructor reads the styled attributes once into final fields. onMeasure first takes
 * the content box (spec size minus padding), shrinks it to the ancestor cap, then picks one of
 * three fitting modes. It hands the result to ImageView as EXACTLY specs, and defers to
 * ImageView's own measuring whenever there is no drawable, no usable intrinsic size, or no fixed
 * axis.
 */
package com.ixlelix.laguslankoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fixedHeight;
    private final boolean fixedWidth;
    private final double heightRatio;
    private final int ratioParentId;
    private final double widthRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray aryAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The fixed flags: bit 1 fixes the width, bit 2 fixes the height
		fixedWidth = (aryAttrs.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 1) == 1;
		// For example, fixed=3 sets both flags and selects fit-inside scaling in onMeasure, while
		// fixed=0 leaves measuring entirely to ImageView.
		fixedHeight = (aryAttrs.getInt(R.styleable.AspectRatioImageView_fixed, 0) & 2) == 2;
		
		// NO_ID means no ancestor cap. Both ratios default to 1.0, and the cap applies only when at
		// least one ratio differs from 1.0.
		ratioParentId = aryAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = aryAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = aryAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		
		// Recycling after the last read returns the TypedArray to the system, so no attribute may
		// be read from it after this line.
		aryAttrs.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int paddingW = getPaddingLeft() + getPaddingRight();
		final int paddingH = getPaddingTop() + getPaddingBottom();
		// w and h are the space left for the image itself, and they go negative when padding
		// exceeds the spec size.
		double w = (MeasureSpec.getSize(widthMeasureSpec) - paddingW);
		double h = (MeasureSpec.getSize(heightMeasureSpec) - paddingH);
		
		if ((ratioParentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			View parent = (getParent() instanceof View) ? (View) getParent() : null;
			
			// Walks up the view tree until an ancestor carries ratioParentId; if none matches, the
			// walk stops at the root and no cap is applied.
			while (parent != null) {
				if (parent.getId() == ratioParentId) {
					final ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					
					if (parentParams != null) {
						// A positive layout width is an explicit pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so they fall back to the ancestor's
						// last measured size.
						final double parentWidth = ((parentParams.width > 0) ? parentParams.width : parent.getMeasuredWidth());
						final double parentHeight = ((parentParams.height > 0) ? parentParams.height : parent.getMeasuredHeight());
						
						// Example: ancestor width 400, widthRatio 0.5, horizontal padding 20 gives
						// a cap of 180, which replaces w only if w is larger.
						final double width = (parentWidth * widthRatio) - paddingW;
						final double height = (parentHeight * heightRatio) - paddingH;
						
						// A non-positive cap is ignored, as happens when the ancestor has not been
						// measured yet (0 * ratio - padding).
						if ((width > 0) && (w > width)) {
							w = width;
						}
						if ((height > 0) && (h > height)) {
							h = height;
						}
					}
					break;
				}
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
		}
		
		final Drawable drawable = getDrawable();
		
		if (drawable != null) {
			if (fixedWidth && fixedHeight) {
				double imgW = drawable.getIntrinsicWidth();
				double imgH = drawable.getIntrinsicHeight();
				
				if ((imgW > 0) && (imgH > 0)) {
					// Fit-inside scaling: with w=300, h=100 and a 100x50 drawable the ratio is
					// min(3, 2) = 2, giving 200x100. The abs keeps the ratio positive when padding
					// made w or h negative.
					final double ratio = Math.min(Math.abs(w / imgW), Math.abs(h / imgH));
					
					imgW *= ratio;
					imgH *= ratio;
					
					// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
					// added back because specs include it.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + imgW) + paddingW, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(0.5 + imgH) + paddingH, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report a non-positive value, so they are
					// measured as a plain ImageView would measure them.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixedWidth) {
				final double imgW = drawable.getIntrinsicWidth();
				
				if (imgW > 0) {
					double imgH = drawable.getIntrinsicHeight();
					
					// Height follows the width: a 100x50 drawable with w=300 gives 50 * 300 / 100
					// = 150, plus vertical padding.
					imgH *= w;
					imgH /= imgW;
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + imgH) + paddingH, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixedHeight) {
				final double imgH = drawable.getIntrinsicHeight();
				
				if (imgH > 0) {
					double imgW = drawable.getIntrinsicWidth();
					
					// Mirror of the fixed-width case: a 100x50 drawable with h=150 gives a width
					// of 300 plus horizontal padding.
					imgW *= h;
					imgW /= imgH;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + imgW) + paddingW, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
