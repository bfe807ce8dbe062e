package com.belvetra.musicayletras.baruwe;

final class Styleables {
    private Styleables() {
    }

    static final class Views {
        /**
         * Indexes: 0 match flags (width 1, height 2), 1 height ratio, 2 ancestor id, 3 width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Views() {
        }
    }
}
