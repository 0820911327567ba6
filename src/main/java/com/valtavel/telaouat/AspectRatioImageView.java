/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio while filling the space the
 * measure spec offers, optionally capped by a chosen ancestor's size scaled by two ratios. The
 * constructor reads the styled attributes once into final fields. onMeasure first narrows the
 * available content box, then matches width, height or both and hands exact specs to ImageView's
 * own onMeasure. With no drawable, no matching flag or a non-positive intrinsic size, the incoming
 * specs pass through unchanged.
 */
package com.valtavel.telaouat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that aims to fill available space.
 *
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Resource id of the ancestor whose size caps this view; -1 when the attribute is absent,
	 * which turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height used as the cap; both default to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// Delegates with defStyle 0, so only attributes from the XML and the theme apply.
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every attribute is read before the recycle call below, since the TypedArray cannot be
		// used after it.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// matchDimension is a bit set: bit value 1 turns on width matching, bit value 2 height
		// matching; with both set the image is scaled to fit inside both.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x00000001) == 1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 0x00000002) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int windowPaddingX = getPaddingLeft() + getPaddingRight();
		int windowPaddingY = getPaddingTop() + getPaddingBottom();
		
		// Available content size is the spec size minus padding; it can be negative when padding
		// exceeds the spec.
		double windowX = MeasureSpec.getSize(widthMeasureSpec) - windowPaddingX;
		double windowY = MeasureSpec.getSize(heightMeasureSpec) - windowPaddingY;
		
		// The ancestor walk runs only when an ancestor id is set and at least one ratio differs
		// from 1, so ratios of 1 on both axes never cap.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// find ancestor view with id == parentId
			ViewParent parent = getParent();
			while (parent != null) {
				// Each ViewParent is cast to View; the walk ends at a null parent or at the first
				// ancestor with a matching id.
				View parentView = (View) parent;
				if (parentView.getId() == parentId) {
					// ancestor view found, limit max width and max height to its size scaled by the ratios
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null) {
						double maxWidth;
						// A fixed layout size wins over the measured one; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the last measured size,
						// which is 0 before the ancestor's first measure.
						if (layoutParams.width > 0) {
							maxWidth = layoutParams.width;
						} else {
							maxWidth = parentView.getMeasuredWidth();
						}
						// Example: an ancestor 1000 wide, widthRatio 0.5 and 20 px of horizontal
						// padding give a content cap of 480.
						maxWidth = maxWidth * widthRatio - windowPaddingX;
						
						double maxHeight;
						if (layoutParams.height > 0) {
							maxHeight = layoutParams.height;
						} else {
							maxHeight = parentView.getMeasuredHeight();
						}
						maxHeight = maxHeight * heightRatio - windowPaddingY;
						
						// A cap of zero or below is ignored, and a cap only ever shrinks the
						// available size.
						if ((maxWidth > 0) && (windowX > maxWidth)) {
							windowX = maxWidth;
						}
						if ((maxHeight > 0) && (windowY > maxHeight)) {
							windowY = maxHeight;
						}
					}
					break;
				}
				parent = parentView.getParent();
			}
		}
		
		double imageX;
		double imageY;
		double finalX;
		double finalY;
		
		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				imageX = d.getIntrinsicWidth();
				imageY = d.getIntrinsicHeight();
				if ((imageX > 0) && (imageY > 0)) {
					// The smaller factor fits the image inside both limits. Example: a 400x300
					// window and an 800x400 image give factors 0.5 and 0.75, so 0.5 and a 400x200
					// content box.
					double factor = Math.abs(windowX / imageX);
					factor = Math.min(factor, Math.abs(windowY / imageY));
					finalX = imageX * factor;
					finalY = imageY * factor;
					// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
					// back because the specs cover the whole view.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(finalX + 0.5) + windowPaddingX, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(finalY + 0.5) + windowPaddingY, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				imageX = d.getIntrinsicWidth();
				if (imageX > 0) {
					imageY = d.getIntrinsicHeight();
					// Height follows the width, the spec's or the ancestor limit's, at the image's
					// aspect. Example: 300 wide with a 600x400 image gives 200.
					finalY = windowX * imageY / imageX;
					// The width keeps its incoming mode, so an AT_MOST or UNSPECIFIED width stays
					// flexible, while the derived height is forced EXACTLY.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(windowX + 0.5) + windowPaddingX, widthMode), MeasureSpec.makeMeasureSpec((int)(finalY + 0.5) + windowPaddingY, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				imageY = d.getIntrinsicHeight();
				if (imageY > 0) {
					imageX = d.getIntrinsicWidth();
					// Width follows the height at the image's aspect. Example: 200 high with a
					// 600x400 image gives 300.
					finalX = windowY * imageX / imageY;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(finalX + 0.5) + windowPaddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(windowY + 0.5) + windowPaddingY, heightMode));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// no image
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
