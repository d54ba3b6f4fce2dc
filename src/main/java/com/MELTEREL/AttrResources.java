package com.MELTEREL;

/**
 * Holds the styleable arrays that custom views read their XML attributes from.
 */
final class AttrResources {

    /**
     * Holds constants only; never instantiated.
     */
    private AttrResources() {
    }

    /**
     * Nested so that callers read it the way they read R.styleable.
     */
    static final class Styleable {

        // aspectFlags, heightRatio, parentId, widthRatio: the indices AspectRatioImageView reads
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
