package com.evnotro.kulbirjhinjer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This class is used to properly scale ImageViews.
 */
public class AspectRatioImageView extends ImageView {
	
	//<editor-fold desc="Main class variables">
	private final boolean fitHeightToWidth, fitWidthToHeight;
	private final int relativeViewId; //-1 is no relativity
	private final double widthRatio, heightRatio;
	//</editor-fold>

	//<editor-fold desc="Constructors">
	/**
	 * 
	 * @see #AspectRatioImageView(Context, AttributeSet, int)
	 * 
	 * 
	 */
	public AspectRatioImageView(final Context context, 
			final AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}
	
	/**
	 * 
	 * Sets up the class based on the supplied context, attribute set and default attribute set.
	 * 
	 * 
	 */
	public AspectRatioImageView(final Context context, 
			final AttributeSet attributeSet, final int defaultStyle)
	{
		super(context, attributeSet, defaultStyle);
		
		// Attributes are read by index, so indices 0 to 3 must keep the order of the
		// AspectRatioImageView styleable array.
		final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, 
				R.styleable.AspectRatioImageView, defaultStyle, 0);
		
		// Index 0 is a bit mask: bit 1 fits height to width, bit 2 fits width to height, and 3
		// sets both.
		fitHeightToWidth = ((typedArray.getInt(0, 0) & 1) == 1);
		fitWidthToHeight = ((typedArray.getInt(0, 0) & 2) == 2);
			
		// Sets the parameters used to scale the image view
		relativeViewId = typedArray.getResourceId(2, -1);
		// With both ratios left at 1.0, the ancestor lookup in onMeasure is skipped even when an
		// id is set.
		widthRatio = typedArray.getFloat(3, 1.0f);
		heightRatio = typedArray.getFloat(1, 1.0f);
		
		// The TypedArray must not be read after recycle, so every attribute is read above.
		typedArray.recycle();
	}
	//</editor-fold>
	
	/**
	 * 
	 * {@inheritDoc}
	 * 
	 * Measures the image view taking into consideration the drawable aspect ratio and, when set,
	 * the size of the ancestor {@linkplain ViewGroup} with the configured id.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		
		double widthSize, heightSize;
		
		final int widthMode, heightMode;
		widthMode = MeasureSpec.getMode(widthMeasureSpec);
		heightMode = MeasureSpec.getMode(heightMeasureSpec);
		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);		
		

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();		
		// Sizes become the content box; padding is added back when the EXACTLY specs are built.
		// Example: spec 300, padding 10 + 10 gives 280.
		widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

	
		//<editor-fold desc="If an ancestor view has relativeViewId, its size times the ratio
		// (minus padding) caps the available width and height.">
		if (relativeViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parents and uses only the first one whose id matches; the break below
			// stops the search, and the window root, whose parent is no View, ends it.
			for(View currentViewGroup = (View) this.getParent(); 
					currentViewGroup != null; 
					currentViewGroup = currentViewGroup.getParent() instanceof View
							? (View) currentViewGroup.getParent() : null)
					{
				if (currentViewGroup.getId() != relativeViewId) {
					continue;
				} // end if
				final ViewGroup.LayoutParams 
					layoutParams = currentViewGroup.getLayoutParams(); 
				double newMaxWidth = -1.0, newMaxHeight = -1.0;
				if (layoutParams != null) {
					// A fixed positive layout size wins; MATCH_PARENT, WRAP_CONTENT or 0 fall back
					// to the measured size. Example: ancestor 400 wide, ratio 0.5, padding 20
					// gives a cap of 180.
					newMaxWidth = (layoutParams.width > 0) ?
							layoutParams.width :
							currentViewGroup.getMeasuredWidth();		
					newMaxWidth = (newMaxWidth * widthRatio) - paddingWidth;
					
					newMaxHeight = (layoutParams.height > 0) ? 
							layoutParams.height :
							currentViewGroup.getMeasuredHeight();
					newMaxHeight = (newMaxHeight * heightRatio) - paddingHeight;
					
				// The cap only lowers a size, and only when it is positive.
				if (newMaxWidth > 0.0 && widthSize > newMaxWidth) {
					widthSize = newMaxWidth;

					} // end if
					if (newMaxHeight > 0.0 && heightSize > newMaxHeight ) {
						heightSize = newMaxHeight;

				} // end if
			} // end if

			break;
			} // end for
		}
		//</editor-fold>
		
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitHeightToWidth && fitWidthToHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				
				// A drawable without an intrinsic size reports -1 or 0 and falls through to the
				// default measure.
				if (drawableWidth > 0.0 && drawableHeight > 0.0) {
					// The smaller scale keeps the drawable inside both sides. Example: area
					// 280x200, drawable 100x50 gives scales 2.8 and 4.0, so 2.8 and a size of
					// 280x140. An unbounded side, as in a scroll container, is left out.
					double scale = Math.abs(widthSize / drawableWidth);
					final double scale2 = Math.abs(heightSize / drawableHeight);
					
					if (widthMode == MeasureSpec.UNSPECIFIED) {
						scale = scale2;
					} else if (heightMode != MeasureSpec.UNSPECIFIED) {
						scale = Math.min(scale, scale2);
					}
										
					drawableWidth *= scale;
					drawableHeight *= scale;
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							((int) (drawableWidth + 0.5)) + paddingWidth, 
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							((int) (drawableHeight + 0.5)) + paddingHeight, 
							MeasureSpec.EXACTLY));
					
					return;
				} // end if (drawableWidth > 0 && drawableHeight > 0)
			} else if (fitHeightToWidth) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0.0) {
					// Example: width 280 and a 100x50 drawable give a height of 140; the width
					// spec is passed on unchanged.
					final double scaledDrawableHeight = 
							widthSize * drawable.getIntrinsicHeight() / drawableWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) (scaledDrawableHeight + 0.5) + paddingHeight, 
							MeasureSpec.EXACTLY));
					return;
				}
			} else if (fitWidthToHeight) {
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0.0) {
					final double scaledDrawableWidth = 
							heightSize * drawable.getIntrinsicWidth() / drawableHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledDrawableWidth + 0.5) + 
							paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			} // end else if (fitWidthToHeight)
		} // end if (drawable != null)
		
		// Reached with no drawable, no fit flag, or a drawable without a usable intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	} // end onMeasure(int, int)
}
