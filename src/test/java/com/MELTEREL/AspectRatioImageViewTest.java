/*
 * Checks under Robolectric how AspectRatioImageView measures itself around a 200 by 100 drawable.
 * The axes named in aspectFlags keep the size the measure spec gives them, and the other axis
 * follows the drawable's 2:1 ratio. With parentId and widthRatio, the width used is a share of a
 * named ancestor's width instead. view builds a flagged view from an attribute set, and measure
 * gives an exact width with an at-most height.
 */
package com.MELTEREL;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    private AspectRatioImageView view(String flags) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void rowLayoutIconTakesItsHeightFromTheFixedWidth() {
        // The real row layout decides this result through its own attributes: an exact width of 40
        // must give a height of 40 under a 1000 at-most bound.
        View row = LayoutInflater.from(activity).inflate(R.layout.audio_list_row_audio445443, null);
        AspectRatioImageView icon = row.findViewById(R.id.row_icon);
        measure(icon, 40, 1000);
        assertEquals(40, icon.getMeasuredHeight());
    }

    @Test
    public void fixedAxesDeriveTheOtherFromTheDrawable() {
        AspectRatioImageView width = view("width");
        // The width is fixed at 300, so the height is 300 * 100 / 200 = 150.
        measure(width, 300, 1000);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height");
        // The height is fixed at 100, so the width is 100 * 200 / 100 = 200, which fits inside the
        // 1000 at-most bound.
        height.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());

        AspectRatioImageView both = view("width|height");
        // Both bounds are at-most: 400 wide gives 200 high, which fits under 300, so the width
        // bound wins.
        both.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void scaledAncestorLimitsTheAvailableWidth() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "width")
                .addAttribute(R.attr.parentId, "@id/row")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.row);
        ancestor.addView(view);
        // These 1000-pixel layout params are the width that widthRatio scales for the ancestor
        // found through parentId.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));

        // 1000 * 0.5 - 20 padding = 480 wide, so 240 high plus 20 padding
        measure(view, 800, 2000);
        assertEquals(800, view.getMeasuredWidth());
        assertEquals(260, view.getMeasuredHeight());

        // Shown in a window without that ancestor, the search ends at the window's root
        ancestor.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor);
        measure(view, 800, 2000);
        // The 410 matches an image width of 780, the exact 800 less 20 padding, halved by the 2:1
        // ratio to 390, plus 20 padding.
        assertEquals(410, view.getMeasuredHeight());
    }
}
