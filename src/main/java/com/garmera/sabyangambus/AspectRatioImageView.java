package com.garmera.sabyangambus;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView whose size is adjusted so as to maintain the aspect ratio of
 * its drawable, if any.
 * <p/>
 * The AspectRatioImageView can derive its height from the available width,
 * its width from the available height, or scale both to fit. The available
 * size may additionally be limited to a fraction of the width and height of
 * an ancestor View identified by its resource ID.
 * <p/>
 * Note: the ImageView's padding is subtracted from the available size before
 * the drawable is scaled, and added back afterwards.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from one bit field: with both set the image is scaled to fit both ways; with
     * neither set onMeasure passes the specs through unchanged.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 means no limiting ancestor; an ID that matches no ancestor has the same effect, because
     * the parent walk simply ends.
     */
    private final int targetId;
    /**
     * A ratio of exactly 1.0 on both axes skips the ancestor search entirely, even when targetId
     * is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    /*
     * Constructors.
     */

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // A defStyle of 0 means no default style attribute is applied beyond the XML attributes
        // themselves.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Get this View's XML attributes.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        /*
         * Bit flags telling which dimensions are derived from the drawable's
         * aspect ratio: 1 = use the width, 2 = use the height.
         */
        int scaleParameters = attrArray.getInt(R.styleable.AspectRatioImageView_adjustDimensions, 0);
        // Masking by value means a scaleParameters of 3 sets both flags, and any higher bits are
        // ignored.
        adjustWidth = (scaleParameters & 1) == 1;
        adjustHeight = (scaleParameters & 2) == 2;

        /*
         * Resource ID of an ancestor View whose size limits the size of this
         * View, or -1 if there is none.
         */
        targetId = attrArray.getResourceId(R.styleable.AspectRatioImageView_targetId, -1);

        /*
         * Fractions of the ancestor's width and height that are available to
         * this View.
         */
        widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // The TypedArray must be recycled once read, and every field is final, so all attributes
        // are read before this point.
        attrArray.recycle();
    }

    /*
     * Methods.
     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int parentWidthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int parentHeightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // Set parent width and height spec size initially to the pre-measure
        // spec size.

        int parentWidthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get ImageView's padding.

        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        /*
         * Requested dimensions of ImageView should be derived from the
         * ImageView's drawable's intrinsic dimensions, less padding, for
         * whichever of the two dimensions is to be resized.
         */

        Drawable drawable = getDrawable();
        /*
         * ImageView may be empty during layout.
         */
        if (drawable != null) {

            // Measure potentially available area.

            // An UNSPECIFIED spec sets no limit (its size is usually 0); an ancestor below may
            // still set one.
            double maxWidth = parentWidthSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
                    : parentWidthSpecSize - paddingX;
            double maxHeight = parentHeightSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
                    : parentHeightSpecSize - paddingY;

            /*
             * See if there is another View higher in the hierarchy whose size
             * limits this ImageView's width and/or height. The limit is the
             * given fraction of the width/height of that View, less this
             * ImageView's padding.
             *
             * The limiting View is identified by its resource ID, which should
             * belong to a View that is somewhere up the hierarchy.
             */

            if (targetId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

                // Locate the limiting View by walking up this View's parent
                // hierarchy.

                ViewParent candidateParent = this.getParent();
                // The walk stops at the root, whose parent is not a View, so a targetId that is
                // never found leaves the maxima unchanged.
                while (candidateParent instanceof View) {
                    View candidate = (View) candidateParent;
                    if (candidate.getId() == targetId) {

                        // Found it.

                        /*
                         * Get the limiting View's width and height, scaled by
                         * the ratios and less this ImageView's padding.
                         */
                        double matchingContentWidth = 0;
                        double matchingContentHeight = 0;
                        // Without LayoutParams both limits stay 0, and the checks below then skip
                        // the clipping.
                        ViewGroup.LayoutParams layoutParams = candidate.getLayoutParams();
                        if (layoutParams != null) {

                            /*
                             * Prefer a fixed size from the LayoutParams; fall
                             * back to the measured size otherwise.
                             */
                            if (layoutParams.width > 0) {
                                // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not positive, so
                                // they fall back to the measured size, which may still be 0 in an
                                // early pass.
                                matchingContentWidth = layoutParams.width;
                            } else {
                                matchingContentWidth = candidate.getMeasuredWidth();
                            }
                            // Example: an ancestor 1000 px wide with ratio 0.5 and padding of 20
                            // gives a limit of 480.
                            matchingContentWidth = matchingContentWidth * widthRatio - paddingX;

                            if (layoutParams.height > 0) {
                                matchingContentHeight = layoutParams.height;
                            } else {
                                matchingContentHeight = candidate.getMeasuredHeight();
                            }
                            matchingContentHeight = matchingContentHeight * heightRatio - paddingY;
                        }

                        /*
                         * Clip the available width and/or height to the
                         * computed limits, where positive.
                         */
                        if (matchingContentWidth > 0.0) {
                            // The limit can only shrink the available width and never grows it
                            // past the parent's spec.
                            if (maxWidth > matchingContentWidth)
                                maxWidth = matchingContentWidth;
                        }
                        if (matchingContentHeight > 0.0) {
                            if (maxHeight > matchingContentHeight)
                                maxHeight = matchingContentHeight;
                        }
                        // Only the nearest ancestor with the matching ID is used.
                        break;
                    }
                    candidateParent = candidateParent.getParent();
                }
            }

            /*
             * The ImageView's width and/or height are derived from its
             * Drawable's intrinsic width and height.
             */

            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (adjustWidth && adjustHeight) {

                // Drawables with no intrinsic size report -1 here; in that case, or with no limit
                // either way, the spec is left as the parent gave it.
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0
                        && !Double.isInfinite(Math.min(maxWidth, maxHeight))) {

                    /*
                     * Scale the image's dimensions so that it fits into the
                     * available area.
                     */

                    double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth),
                            Math.abs(maxHeight / intrinsicHeight));

                    /*
                     * Adjust for padding, if any, and round to the closest
                     * integer.
                     */

                    int widthSpecSize = (int) (intrinsicWidth * ratio + 0.5)
                            + paddingX;
                    int heightSpecSize = (int) (intrinsicHeight * ratio + 0.5)
                            + paddingY;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
                }
            } else if (adjustWidth) {

                if (intrinsicWidth > 0.0 && !Double.isInfinite(maxWidth)) {

                    /*
                     * Derive height from the available width.
                     *
                     * Adjust for padding (in the specified direction,) and
                     * round to the closest integer.
                     */
                    int heightSpecSize = (int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingY;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
                }
            } else if (adjustHeight) {

                if (intrinsicHeight > 0.0 && !Double.isInfinite(maxHeight)) {

                    /*
                     * Derive width from the available height.
                     *
                     * Adjust for padding (in the specified direction,) and
                     * round to the closest integer.
                     */
                    int widthSpecSize = (int) (maxHeight * intrinsicWidth / intrinsicHeight + 0.5)
                            + paddingX;

                    // EXACTLY forces the size even if it is larger than the parent's AT_MOST
                    // limit.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecSize,
                            MeasureSpec.EXACTLY);
                }
            }
        }

        /*
         * If no modification is possible or necessary, the original measure
         * specs are passed on unchanged.
         */
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
