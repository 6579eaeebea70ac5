/*
 * Measures AspectRatioImageView under Robolectric and checks its measured size for each
 * adjustDimensions setting. Each view is built from an AttributeSetBuilder, given a 200 by 100
 * ShapeDrawable and the same padding on every side, then measured with hand-made MeasureSpecs. The
 * last test nests the view two levels inside a FrameLayout carrying R.id.recycler. It changes that
 * ancestor's layout params between two measures, so the size must follow the ancestor rather than
 * the specs passed in.
 */
package com.garmera.sabyangambus;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView, made from XML attributes through R.styleable, with a 200 x 100 image. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private static AspectRatioImageView view(AttributeSetBuilder attrs, int padding) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		// The 200 by 100 intrinsic size gives a 2:1 content ratio, which every expected size below
		// is worked from.
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		// Padding goes on all four sides, so each axis loses twice the value: 20 for a padding of
		// 10.
		view.setPadding(padding, padding, padding, padding);
		return view;
	}

	private static AttributeSetBuilder adjust(String dimensions) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.adjustDimensions, dimensions);
	}

	/**
	 * Joining both numbers into one "WxH" string makes a failing assert show width and height
	 * together.
	 */
	private static void assertMeasured(AspectRatioImageView view, int width, int height) {
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void heightFollowsWidthLessPadding() {
		AspectRatioImageView view = view(adjust("width"), 10);
		view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED));
		assertMeasured(view, 300, 160); // (300 - 20) / 2 + 20
	}

	@Test
	public void widthFollowsHeightLessPadding() {
		AspectRatioImageView view = view(adjust("height"), 10);
		view.measure(makeMeasureSpec(500, AT_MOST), makeMeasureSpec(100, EXACTLY));
		assertMeasured(view, 180, 100); // (100 - 20) * 2 + 20
	}

	@Test
	public void bothScaleToFitTheSmallerRoom() {
		AspectRatioImageView view = view(adjust("width|height"), 0);
		// With 300 by 300 room the width binds: 300 wide gives a height of 150.
		view.measure(makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST));
		assertMeasured(view, 300, 150);
		// With 1000 by 50 room the height binds instead: 50 high gives a width of 100.
		view.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(50, AT_MOST));
		assertMeasured(view, 100, 50);
		view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)); // in a vertical scroll
		assertMeasured(view, 300, 150);
	}

	@Test
	public void nearestAncestorWithTheTargetIdLimitsByItsRatios() {
		// Both ratios scale the target ancestor's layout size, not the 1000 by 1000 specs, which
		// are loose enough never to bind here.
		AspectRatioImageView view = view(adjust("width|height")
				.addAttribute(R.attr.targetId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.heightRatio, "0.125"), 0);
		FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
		target.setId(R.id.recycler);
		target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// The direct parent has no id, so the view has to look past it to the grandparent to find
		// the target id.
		target.addView(parent);
		parent.addView(view);
		view.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST));
		assertMeasured(view, 100, 50); // room 400 * 0.5 by 400 * 0.125: the height binds
		// At 400 by 4000 the room is 200 by 500; a width of 200 asks only 100 of height, which
		// fits.
		target.setLayoutParams(new ViewGroup.LayoutParams(400, 4000));
		view.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST));
		assertMeasured(view, 200, 100); // room 200 by 500: the width binds
	}
}
