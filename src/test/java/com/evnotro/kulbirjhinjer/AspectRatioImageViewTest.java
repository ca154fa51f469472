/*
 * Checks how AspectRatioImageView sizes itself from its drawable's 2:1 intrinsic shape, its
 * fitMode flags, and the ratios applied to the ancestor named by relativeViewId. Each view is
 * built from an attribute set, given a 100x50 drawable and nested in a parent inside a 400x400
 * ancestor carrying that id. Measurement uses AT_MOST specs unless a test says otherwise. Expected
 * sizes follow from the offered size, the padding, the drawable's ratio and the ancestor's scaled
 * size acting as a cap.
 */
package com.evnotro.kulbirjhinjer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * A single set-up activity per test instance supplies the context and, in one test, the
	 * window.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view built from XML attributes, with a 100x50 drawable, inside a 400x400 ancestor. */
	private AspectRatioImageView view(String fitMode, String widthRatio, String heightRatio) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fitMode, fitMode)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.relativeViewId, "@id/music_controls")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.music_controls);
		// These layout params give the 400x400 size that the ratios scale. For example, widthRatio
		// 0.5 yields a cap of 200.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(activity);
		ancestor.addView(parent);
		parent.addView(view);
		return view;
	}

	private static int[] measure(AspectRatioImageView view, int width, int height) {
		// AT_MOST lets the view pick any size up to the one offered.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void scalesToDrawableRatioWithinTheAncestorCap() {
		// 300x300 offered, the ancestor caps at 400 * 0.5 = 200 wide: the drawable fills 200x100.
		AspectRatioImageView view = view("fitHeightToWidth|fitWidthToHeight", "0.5", "1.0");
		int[] size = measure(view, 300, 300);
		assertEquals(200, size[0]);
		assertEquals(100, size[1]);
	}

	@Test
	public void bothFitsTakeTheSmallerScaleAndKeepPadding() {
		AspectRatioImageView view = view("fitHeightToWidth|fitWidthToHeight", "1.0", "1.0");
		view.setPadding(10, 10, 10, 10);
		// Content 280x220: scales 2.8 and 4.4, so 280x140 plus padding.
		int[] size = measure(view, 300, 240);
		assertEquals(300, size[0]);
		assertEquals(160, size[1]);
	}

	@Test
	public void bothFitsFollowTheBoundedSideInsideAScroller() {
		AspectRatioImageView view = view("fitHeightToWidth|fitWidthToHeight", "1.0", "1.0");
		// An UNSPECIFIED height, as inside a scroller, leaves only the width bounded, so 280 wide
		// gives 280x140 at the drawable's 2:1.
		view.measure(MeasureSpec.makeMeasureSpec(280, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(280, view.getMeasuredWidth());
		assertEquals(140, view.getMeasuredHeight());
	}

	@Test
	public void anIdNoAncestorHasLeavesTheSizeUncappedUpToTheWindow() {
		AspectRatioImageView view = view("fitHeightToWidth", "0.25", "1.0");
		// The ancestor is two parents up. Clearing its id means nothing above the view carries the
		// id the attributes name.
		View ancestor = (View) view.getParent().getParent();
		ancestor.setId(View.NO_ID);
		activity.setContentView(ancestor);
		// Without a cap, the 0.25 ratio has no effect, and 300 wide gives 150 high.
		assertEquals(150, measure(view, 300, 2000)[1]);
	}

	@Test
	public void heightFollowsWidthAndWidthFollowsHeight() {
		// At the drawable's 2:1 ratio, 280 wide gives 140 high, and 100 high gives 200 wide.
		assertEquals(140, measure(view("fitHeightToWidth", "1.0", "1.0"), 280, 1000)[1]);
		assertEquals(200, measure(view("fitWidthToHeight", "1.0", "1.0"), 1000, 100)[0]);
	}

	@Test
	public void capOnlyLowersASizeAndIsSkippedWithRatiosOfOne() {
		// Ratio 1.0 on both sides skips the ancestor: 1000 wide gives 1000x500.
		assertEquals(500, measure(view("fitHeightToWidth", "1.0", "1.0"), 1000, 2000)[1]);
		// A cap above the offered size leaves the size: 400 * 2 = 800 > 300.
		assertEquals(150, measure(view("fitHeightToWidth", "2.0", "2.0"), 300, 2000)[1]);
		// A cap below it lowers it: 400 * 0.25 = 100 gives a height of 50.
		assertEquals(50, measure(view("fitHeightToWidth", "0.25", "1.0"), 300, 2000)[1]);
	}

	@Test
	public void withoutDrawableSizeTheDefaultMeasureApplies() {
		AspectRatioImageView view = view("fitHeightToWidth", "1.0", "1.0");
		// A ShapeDrawable with no intrinsic size set replaces the 100x50 one, leaving no ratio to
		// scale by.
		view.setImageDrawable(new ShapeDrawable());
		android.widget.ImageView plain = new android.widget.ImageView(activity);
		plain.setImageDrawable(new ShapeDrawable());
		plain.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		// The expected height comes from a plain ImageView measured under the same specs, not from
		// a fixed number.
		assertEquals(plain.getMeasuredHeight(), measure(view, 300, 300)[1]);
	}
}
