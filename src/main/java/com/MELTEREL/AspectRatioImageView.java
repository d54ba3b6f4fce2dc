/*
 * Sizes an ImageView so that its drawable keeps its shape, and can cap the space it uses at a
 * scaled size of a chosen ancestor. The constructor reads the mode flags, the ancestor id and two
 * ratios from styled attributes once, and keeps them in final fields. On each measure pass,
 * onMeasure first takes the spec sizes minus padding, then shrinks them to the ancestor limit if
 * one is set. It then turns the fixed dimensions into EXACTLY specs and passes them to
 * ImageView.onMeasure. With no drawable, or no usable intrinsic size, the incoming specs pass
 * through unchanged.
 */
package com.MELTEREL;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    // Bit 1 and bit 2 of the flags attribute
    private final boolean widthFixed;
    private final boolean heightFixed;

    // Ancestor whose size limits the available space, scaled by the ratios below
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.Styleable.AspectRatioImageView, defStyle, 0);
        // Attribute index 0 is a bit set: value 1 sets widthFixed and value 2 sets heightFixed, so
        // a flags value of 3 sets both and 0 sets neither.
        this.widthFixed = (a.getInt(0, 0) & 1) == 1;
        this.heightFixed = (a.getInt(0, 0) & 2) == 2;
        // A value of -1 means no ancestor is set, and onMeasure then skips the ancestor limit.
        this.parentId = a.getResourceId(2, -1);
        // Both ratios default to 1, and when both are 1 onMeasure skips the ancestor limit even if
        // parentId is set.
        this.widthRatio = a.getFloat(3, 1);
        this.heightRatio = a.getFloat(1, 1);
        // The TypedArray is recycled only after every value has been copied into fields, because
        // it must not be read after recycle.
        a.recycle();
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        final int padding = getPaddingLeft() + getPaddingRight();
        final int vpadding = getPaddingTop() + getPaddingBottom();

        // These are the content sizes left after padding, and every later step compares against or
        // scales these two values.
        double aWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double aHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        // The ancestor search runs only when an ancestor id is set and at least one ratio differs
        // from 1.
        if ((this.parentId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {

            double reqWidth;
            double reqHeight;

            // Find the configured ancestor and limit the available size to its scaled size
            ViewParent viewParent = getParent();
            // The walk climbs one parent at a time and stops at the first parent that is not a
            // View, so an id that matches no ancestor leaves the sizes as they were.
            while (viewParent instanceof View) {

                View parentView = (View) viewParent;
                if (parentView.getId() == this.parentId) {

                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {

                        // A positive layout size (an explicit pixel size) wins, while MATCH_PARENT
                        // and WRAP_CONTENT are negative and fall back to the ancestor's last
                        // measured size.
                        reqWidth = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
                        reqHeight = lp.height > 0 ? lp.height : parentView.getMeasuredHeight();

                        // The limit is the scaled ancestor size minus this view's own padding; for
                        // example, an ancestor 1000 wide with widthRatio 0.5 and 20 padding gives
                        // pWidth 480.
                        double pWidth = reqWidth * this.widthRatio - padding;
                        double pHeight = reqHeight * this.heightRatio - vpadding;

                        // The limit can only shrink the available size, never grow it, and a limit
                        // of zero or less is ignored.
                        if (pWidth > 0 && aWidth > pWidth) {
                            aWidth = pWidth;
                        }

                        if (pHeight > 0 && aHeight > pHeight) {
                            aHeight = pHeight;
                        }

                    }

                    // The search stops at the first ancestor whose id matches, even when that
                    // ancestor has no layout params.
                    break;
                }

                viewParent = parentView.getParent();
            }

        }


        final Drawable drawable = getDrawable();
        if (drawable != null) {

            // With both dimensions fixed, the drawable is fitted inside the available box at one
            // uniform scale. Example: a 400x300 box and a 200x100 drawable give ratios 2 and 3, so
            // the scale is 2 and the content is 400x200.
            if (this.widthFixed && this.heightFixed) {

                final double dWidth = drawable.getIntrinsicWidth();
                final double dHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report zero or less, so the view then falls
                // back to the incoming specs.
                if (dWidth > 0 && dHeight > 0) {

                    double scale;
                    double rWidth = Math.abs(aWidth / dWidth);
                    double rHeight = Math.abs(aHeight / dHeight);

                    scale = Math.min(rWidth, rHeight);

                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel,
                    // and the padding is added back because the spec sizes include it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (dWidth * scale + 0.5)) + padding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(((int) (dHeight * scale + 0.5)) + vpadding, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }


            } else if (this.widthFixed) {

                // With only width fixed, the width spec is kept and the height follows the
                // drawable's ratio. For example, an available width of 300 with a 600x400 drawable
                // gives sHeight 200.
                final double dWidth = drawable.getIntrinsicWidth();
                if (dWidth > 0) {

                    final double dHeight = drawable.getIntrinsicHeight();
                    final double sHeight = aWidth * dHeight / dWidth;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (sHeight + 0.5)) + vpadding, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }


            } else if (this.heightFixed) {

                // This mirrors the width case: the height spec is kept and the width is the
                // available height times the drawable's width-to-height ratio.
                final double dHeight = drawable.getIntrinsicHeight();
                if (dHeight > 0) {

                    final double dWidth = drawable.getIntrinsicWidth();
                    final double sWidth = aHeight * dWidth / dHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (sWidth + 0.5)) + padding, MeasureSpec.EXACTLY), heightMeasureSpec);

                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }


            } else {

                // With neither flag set, the view measures like a plain ImageView, although the
                // ancestor limit was still computed.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            }


        } else {

            // With no drawable there is no ratio to keep, so the incoming specs are used as given.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }

    }

}
