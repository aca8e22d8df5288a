/*
 * Sizes an ImageView so its drawable keeps its proportions while fitting a box, instead of using
 * the plain ImageView measurement. The constructor reads a fit mode, an optional ancestor view id
 * and width and height ratios from the styled attributes. onMeasure begins with the limits given
 * by the parent's measure specs, minus padding. It can narrow those limits to a fraction of the
 * first ancestor whose id matches. It then derives exact measure specs from the drawable's
 * intrinsic size and passes them to ImageView.onMeasure. With no drawable, no fit mode or a
 * non-positive intrinsic size, it uses the incoming specs unchanged.
 */
package com.mivorio.dev798759.app1041014;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that scales to the width and/or height of its drawable, optionally
 * bounded by a ratio of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final double widthRatio;
	private final double heightRatio;

	private final int relativeToViewId;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The styleable value at index 0 is a bitmask: bit 0x01 turns on width fitting and bit
		// 0x02 turns on height fitting, so a value of 3 sets both.
		fitWidth = (a.getInt(0, 0) & 0x01) == 0x01;
		fitHeight = (a.getInt(0, 0) & 0x02) == 0x02;
		// -1 means no ancestor is named, and onMeasure then skips the ancestor search.
		relativeToViewId = a.getResourceId(2, -1);
		// Both ratios default to 1, and when both are 1 onMeasure skips the ancestor search even
		// if an id is set.
		widthRatio = a.getFloat(3, 1);
		heightRatio = a.getFloat(1, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int originalWidthMeasureSpec, final int originalHeightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(originalWidthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(originalHeightMeasureSpec);

		final int originalWidth = MeasureSpec.getSize(originalWidthMeasureSpec);
		final int originalHight = MeasureSpec.getSize(originalHeightMeasureSpec);
		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();

		// The starting limits are the spec sizes minus padding, so the drawable area plus padding
		// never exceeds what the parent offered.
		double maxWidth = MeasureSpec.getSize(originalWidthMeasureSpec) - paddingH;
		double maxHeight = MeasureSpec.getSize(originalHeightMeasureSpec) - paddingV;
		double candidateWidth;
		double candidateHeight;
		// Walks up the parent chain to the first ancestor with the configured id. That ancestor
		// can only shrink the limits found above.
		if ((relativeToViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			ViewParent parent = this.getParent();
			while (parent != null) {
				View v = (View) parent;
				if (v.getId() == relativeToViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout width wins over the measured width, which may come
						// from an earlier layout pass. Example: lp.width 400, widthRatio 0.5 and
						// 20 px of horizontal padding give a candidate of 180.
						candidateWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio;
						candidateWidth -= paddingH;
						if (lp.height > 0) {
							candidateHeight = lp.height * heightRatio;
                        } else {
							candidateHeight = v.getMeasuredHeight() * heightRatio;
                        }
						candidateHeight -= paddingV;
						// Non-positive candidates are ignored, and a candidate only replaces a
						// limit that is larger than it.
						if ((candidateWidth > 0) && (maxWidth > candidateWidth)) {
							maxWidth = candidateWidth;
						}
						if ((candidateHeight > 0) && (maxHeight > candidateHeight)) {
							maxHeight = candidateHeight;
						}
					}
					// The search stops at the first matching ancestor, even when that ancestor has
					// no layout params.
					break;
				} else {
					parent = v.getParent();
				}
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {

			// ONLY set the dimensions if the View has an image Drawable
			// specified!
			if (fitWidth && fitHeight) {// FIT_WIDTH and FIT_HEIGHT together
										// must scale by the needed factor up or
										// down to fit within the provided width
										// and height

				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();

				// take the smallest ratio so that the image fits inside the
				// available space rather than filling it proportionatally
				if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0)) {
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				} else {
					// Taking the smaller scale makes both sides fit. Example: limits 300x400 and a
					// 600x400 drawable give scales 0.5 and 1.0, so 0.5 is used and the image
					// becomes 300x200 plus padding.
					final double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));

					// Adding 0.5 before the int cast rounds to the nearest pixel, because the
					// values are non-negative.
					final int h = (int) ((intrinsicHeight * ratio) + 0.5);
					final int h_measure_spec = MeasureSpec.makeMeasureSpec(h + paddingV, MeasureSpec.EXACTLY);
					final int w = (int) ((intrinsicWidth * ratio) + 0.5);
					final int w_measure_spec = MeasureSpec.makeMeasureSpec(w + paddingH, MeasureSpec.EXACTLY);
					super.onMeasure(w_measure_spec, h_measure_spec);

				}
			} else if (fitWidth == true) {// Else test for and handle a FIT_WIDTH
										  // scaling
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicWidth <= 0) {
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				} else {
					// Only the height is forced. It follows the width scale, and the width spec
					// passes through unchanged. Example: a limit of 200 and a 100x50 drawable give
					// a scale of 2 and a height of 100 plus padding.
					final double scaleH = maxWidth / intrinsicWidth;
					final int height_measure_spec = MeasureSpec.makeMeasureSpec(((int) (0.5 + scaleH * intrinsicHeight)) + paddingV, MeasureSpec.EXACTLY);
					super.onMeasure(originalWidthMeasureSpec, height_measure_spec);
				}
			} else if (fitHeight == true) {// Else test for and handle a FIT_HEIGHT
										   // scaling
				final double intrinsicHeight = d.getIntrinsicHeight();
				final double intrinsicWidth = d.getIntrinsicWidth();

				if (intrinsicHeight <= 0) {
					super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
				} else {
					// This mirrors the width case: the width follows the height scale, and the
					// height spec is kept.
					final double scaleW = maxHeight / intrinsicHeight;
					final int width_measure_spec = MeasureSpec.makeMeasureSpec(((int) (0.5 + scaleW * intrinsicWidth)) + paddingH, MeasureSpec.EXACTLY);
					super.onMeasure(width_measure_spec, originalHeightMeasureSpec);

				}
			} else { // No specific eFitStyle..

				super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);

			}
		} else {

			// Drawable d is Null; Nothing to ratio.
			super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);

		}

	}
}
