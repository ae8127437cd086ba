/*
 * Checks how AspectRatioImageView sizes itself under Robolectric when its attributes tie its width
 * to an ancestor found by id. Each test gives the view a 200 by 100 drawable, so its ratio is 2:1,
 * and measures it with AT_MOST specs of 800 by 1000. The first test names an ancestor that exists
 * and is capped by it; the second names an id that no ancestor carries and is capped only by the
 * specs.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  @Test
  public void sizesItselfByItsRatioAttributesWithinItsAncestor() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(android.R.id.content);
    // The ancestor gets its 1000 px width only through these layout params; it is never measured
    // or laid out in this test.
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectMatch, "3")
        .addAttribute(R.attr.aspectRatioParent, "@android:id/content")
        .addAttribute(R.attr.aspectRatioWidth, "0.5")
        .build();
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    ancestor.addView(view);
    ShapeDrawable image = new ShapeDrawable();
    image.setIntrinsicWidth(200);
    image.setIntrinsicHeight(100);
    view.setImageDrawable(image);

    // AT_MOST 800 would allow a wider view, so the 500 asserted below can only come from the
    // ancestor's limit.
    view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

    // Half of the ancestor's 1000 px caps the width; the height follows the 2:1 image.
    assertEquals(500, view.getMeasuredWidth());
    assertEquals(250, view.getMeasuredHeight());
  }

  @Test
  public void anAncestorIdThatNoAncestorHasLeavesTheLimitsOfTheSpecs() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectMatch, "3")
        .addAttribute(R.attr.aspectRatioParent, "@android:id/button1")
        .addAttribute(R.attr.aspectRatioWidth, "0.5")
        .build();
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    // In the window the search climbs to the root view, whose parent is no view.
    activity.setContentView(view);
    ShapeDrawable image = new ShapeDrawable();
    image.setIntrinsicWidth(200);
    image.setIntrinsicHeight(100);
    view.setImageDrawable(image);

    view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

    // With no ancestor found, the 800 px spec is the cap, and the 2:1 image gives 800 / 2 = 400
    // for the height.
    assertEquals(800, view.getMeasuredWidth());
    assertEquals(400, view.getMeasuredHeight());
  }
}
