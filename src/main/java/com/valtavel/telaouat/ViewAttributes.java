package com.valtavel.telaouat;

/**
 * The attribute arrays of the app's custom views, from res/values/attrs_aspect.xml.
 */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class Styleable {
        private Styleable() {
        }

        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        // Bit 1 matches the width, bit 2 the height.
        static final int AspectRatioImageView_matchDimension = R.styleable.AspectRatioImageView_matchDimension;
        static final int AspectRatioImageView_heightRatio = R.styleable.AspectRatioImageView_heightRatio;
        static final int AspectRatioImageView_ancestorId = R.styleable.AspectRatioImageView_ancestorId;
        static final int AspectRatioImageView_widthRatio = R.styleable.AspectRatioImageView_widthRatio;
    }
}
