/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio. The constructor
 * reads the match flags, an optional ancestor id and two ratios once into final fields. onMeasure
 * starts from the offered size minus padding and may narrow it to a fraction of that ancestor's
 * size. It then forces EXACTLY specs computed from the drawable's intrinsic size. With no
 * drawable, no match flag, or a non-positive intrinsic dimension, it falls back to ImageView's own
 * measuring.
 */
package com.belvetra.musicayletras.baruwe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// ImageView that keeps the aspect ratio of its drawable, optionally limited by a ratio of an ancestor's size
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of arMatch; when set, the height follows the drawable's aspect ratio.
     */
    private final boolean matchWidth;

    /**
     * Bit 2 of arMatch. When it is set alone, the width is derived from the available height. When
     * both bits are set (arMatch 3), the image is fitted inside both limits.
     */
    private final boolean matchHeight;

    /**
     * Id of the ancestor whose size caps the available space. View.NO_ID, the default, turns the
     * cap off.
     */
    private final int ratioParentId;

    /**
     * Multiplies the ancestor's width before padding is subtracted. For example, 0.5 on a 1000 px
     * ancestor with 20 px horizontal padding caps the content width at 480.
     */
    private final double widthRatio;

    private final double heightRatio;

    /**
     * Delegates with defStyle 0, so only the XML attributes and the theme supply values.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled, which happens below only after every final field has
        // been read from it.
        final TypedArray attributes = context.obtainStyledAttributes(
                attrs,
                R.styleable.AspectRatioImageView,
                defStyle,
                0
        );

        // arMatch holds the match flags: 1 for width, 2 for height
        this.matchWidth = (attributes.getInt(
            R.styleable.AspectRatioImageView_arMatch,
            0
        ) & 1) == 1;

        // arMatch is read a second time and tested against bit 2, so both flags come from the same
        // attribute value.
        this.matchHeight = (attributes.getInt(
                R.styleable.AspectRatioImageView_arMatch,
                0
        ) & 2) == 2;

        this.ratioParentId = attributes.getResourceId(
                R.styleable.AspectRatioImageView_arRatioParent,
                View.NO_ID
        );

        // Both ratios default to 1, and if both stay 1 no ancestor is looked up.
        this.widthRatio = attributes.getFloat(
                R.styleable.AspectRatioImageView_arRatioWidth,
                1.f
        );

        this.heightRatio = attributes.getFloat(
                R.styleable.AspectRatioImageView_arRatioHeight,
                1.f
        );

        // Recycling returns the array to the framework pool; nothing may read attributes after
        // this line.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are used, not the modes. Under UNSPECIFIED the size can be 0, so the
        // limits below can be 0 or negative once padding is removed.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        // Content-box limits; the ancestor cap and the scaling below work on these, and padding is
        // added back at the end.
        double maxWidth = widthSize - hPadding;
        double maxHeight = heightSize - vPadding;

        // The ancestor walk is skipped unless an id was given and at least one ratio differs from
        // 1.
        if (ratioParentId != View.NO_ID && (widthRatio != 1.f || heightRatio != 1.f)) {
            View parent = (View) getParent();

            while (parent != null) {
                // Only the nearest ancestor with this id is used. The break below ends the walk
                // whether or not it had layout params.
                if (parent.getId() == ratioParentId) {
                    final ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();

                    if (parentLayoutParams != null) {
                        // A fixed layout width (greater than 0) is preferred to the measured one,
                        // because MATCH_PARENT and WRAP_CONTENT are negative constants. The
                        // measured width may come from that ancestor's previous measure pass.
                        final double parentWidth = (
                                (parentLayoutParams.width > 0)
                                        ? parentLayoutParams.width
                                        : parent.getMeasuredWidth()
                        ) * widthRatio - hPadding;

                        final double parentHeight = (
                                (parentLayoutParams.height > 0)
                                        ? parentLayoutParams.height
                                        : parent.getMeasuredHeight()
                        ) * heightRatio - vPadding;

                        // The cap only narrows the limit, and a non-positive cap is ignored, so a
                        // zero-sized ancestor leaves the offered size in force.
                        if (parentWidth > 0.f && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }

                        if (parentHeight > 0.f && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    break;
                }

                // The window root's parent is no View, so the walk ends there.
                parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            // The scale is the smaller of the two ratios, so the image fits both limits. For
            // example, limits of 400x300 and an intrinsic size of 200x100 give ratios 2 and 3, so
            // dR is 2 and the content is 400x200. Math.abs keeps a negative limit from producing a
            // negative scale.
            if (matchWidth && matchHeight) {
                final double dIntrinsicWidth = drawable.getIntrinsicWidth();
                final double dIntrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall through to the
                // default measuring at the end.
                if (dIntrinsicWidth > 0.0 && dIntrinsicHeight > 0.0) {
                    final double dR = Math
                            .min(
                                    Math.abs(maxWidth / dIntrinsicWidth),
                                    Math.abs(maxHeight / dIntrinsicHeight)
                            );

                    // Adding 0.5 before the int cast rounds to the nearest pixel; the padding is
                    // then added back for the full view size.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)(dIntrinsicWidth * dR + 0.5) + hPadding,
                                    MeasureSpec.EXACTLY
                            ),
                            MeasureSpec.makeMeasureSpec(
                                    (int)(dIntrinsicHeight * dR + 0.5) + vPadding,
                                    MeasureSpec.EXACTLY
                            )
                    );
                    return;
                }
            } else if (matchWidth) {
                final double dIntrinsicWidth = drawable.getIntrinsicWidth();

                if (dIntrinsicWidth > 0.0) {
                    // The width spec passes through unchanged, while the height is the possibly
                    // capped maxWidth times intrinsic height over width. For example, maxWidth 300
                    // with a 200x100 drawable gives a height of 150 plus vertical padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (maxWidth * drawable.getIntrinsicHeight() / dIntrinsicWidth + 0.5) + vPadding,
                                    MeasureSpec.EXACTLY
                            )
                    );
                    return;
                }
            } else if (matchHeight) {
                final double dIntrinsicHeight = drawable.getIntrinsicHeight();

                if (dIntrinsicHeight > 0.0) {
                    // This mirrors the matchWidth case. The height spec passes through, and the
                    // width is maxHeight times intrinsic width over height.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (maxHeight * drawable.getIntrinsicWidth() / dIntrinsicHeight + 0.5) + hPadding,
                                    MeasureSpec.EXACTLY
                            ),
                            heightMeasureSpec
                    );
                    return;
                }
            }
        }

        // Reached with no drawable, with neither flag set, or when the needed intrinsic dimension
        // is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
