/*
 * Sizes an ImageView to its drawable's aspect ratio, optionally capped by a fraction of a chosen
 * ancestor's size. The constructor reads the styled attributes once into final fields. onMeasure
 * works out the largest content area allowed, walking up the parent chain to the ancestor whose id
 * matches when a ratio other than 1 is set. It then replaces the incoming measure specs with
 * EXACTLY specs along the matched axis or axes before handing them to ImageView.onMeasure.
 */
package com.mivorio.dev546104.app985278;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit set: bit 1 matches width and bit 2 matches height, so the value 3
        // enables both.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // The default of -1 means no ancestor is used; the check in onMeasure skips the lookup in
        // that case.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, -1);
        // Both ratios default to 1.0, and when both stay at 1.0 the ancestor lookup is skipped
        // even if an ancestor id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1.0f);
        a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// These start as the incoming spec sizes and keep the incoming modes unless a drawable
		// branch below replaces them.
		int newWidth = MeasureSpec.getSize(widthMeasureSpec);
		int newHeight = MeasureSpec.getSize(heightMeasureSpec);

		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		
		// The content area is the spec size minus padding: a 400 px spec with 16 px padding on
		// each side gives 368.
		double maxW = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double maxH = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
		
		if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View)getParent();
			// This stops at the first ancestor with the matching id, or at null once a parent is
			// not a View, so a missing id leaves maxW and maxH unchanged.
			while (parent != null && parent.getId() != parentViewId) {
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
			if (parent != null) {
				double lw = 0;
				double mw = 0;
				double lh = 0;
				double mh = 0;
				
				ViewGroup.LayoutParams lp = parent.getLayoutParams();
				if (lp != null) {
					lw = lp.width;
					lh = lp.height;
					mw = parent.getMeasuredWidth();
					mh = parent.getMeasuredHeight();
									
					// A positive layout size is a fixed size and wins; MATCH_PARENT and
					// WRAP_CONTENT are negative, so the ancestor's last measured size is used
					// instead.
					double w = lw > 0 ? lw : mw;
					double h = lh > 0 ? lh : mh;
					
					// For example, a 1000 px ancestor with widthRatio 0.5 and 32 px of padding
					// gives 468, which replaces maxW only if it is positive and smaller.
					w = (w * widthRatio) - paddingH;
					h = (h * heightRatio) - paddingV;

					if (w > 0 && maxW > w) {
						maxW = w;
					}
					if (h > 0 && maxH > h) {
						maxH = h;
					}
				}
			}
		}
		
		Drawable d = getDrawable();
		
		if (d != null) {
			// ImageView picks a matrix that scales image so that fit inside view
			if (matchWidth && matchHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1, so they keep the incoming specs
				// unchanged.
				if (w > 0 && h > 0) {
					double scaleFactorH = Math.abs(maxW / w);
					double scaleFactorV = Math.abs(maxH / h);

					// The smaller factor keeps both sides inside the limits: a 200x100 image with
					// maxW and maxH of 300 scales by 1.5 to 300x150, and the added 0.5 rounds to
					// the nearest pixel before truncation.
					double scaleFactor = Math.min(scaleFactorH, scaleFactorV);
							
					w = (w * scaleFactor) + 0.5;
					h = (h * scaleFactor) + 0.5;
					newWidth = (int)w + paddingH;
					newHeight = (int)h + paddingV;
					// EXACTLY makes ImageView.onMeasure take these sizes as given.
					widthMode = MeasureSpec.EXACTLY;
					heightMode = MeasureSpec.EXACTLY;
				}
			} else if (matchWidth) {
				double iw = d.getIntrinsicWidth();
				
				if (iw > 0) {
					double ih = d.getIntrinsicHeight();
					// Height follows the available width: a 200x100 image in a 368 px content
					// width gives 184 plus vertical padding, while the width spec keeps its
					// incoming mode.
					newHeight = (int)((maxW * ih / iw) + 0.5) + paddingV;
					heightMode = MeasureSpec.EXACTLY;
				}
			} else if (matchHeight) {
				double ih = d.getIntrinsicHeight();
				
				if (ih > 0) {
					double iw = d.getIntrinsicWidth();
					newWidth = (int)((maxH * iw / ih) + 0.5) + paddingH;
					widthMode = MeasureSpec.EXACTLY;
				}
			}
		}

		int measureSpecW = MeasureSpec.makeMeasureSpec(newWidth, widthMode);
		int measureSpecH = MeasureSpec.makeMeasureSpec(newHeight, heightMode);

		super.onMeasure(measureSpecW, measureSpecH);
	}
}
