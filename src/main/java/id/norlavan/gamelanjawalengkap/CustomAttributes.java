/*
 * Gives the custom views a nested Styleable name for the generated AspectRatioImageView attribute
 * array.
 */
package id.norlavan.gamelanjawalengkap;

/**
 * The custom views' attribute arrays, as aapt generates them from res/values/attrs.xml.
 */
final class CustomAttributes {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
