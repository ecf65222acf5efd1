/*
 * Helpers that turn theme attributes into colours, styles and derived themes. resolveStyle builds
 * a theme, and readColor and blendColor take colours from it. Every lookup answers 0 rather than
 * throwing when the attribute is unset.
 */
package id.norlavan.gamelanjawalengkap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme, for the screens' control colours.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The colour a theme attribute holds, or 0 when it holds none.
	 */
	static int resolveColor(Context context, int attr) {
		return resolveColor(context.getTheme(), attr);
	}

	/**
	 * The style resource a theme attribute such as toolbar_theme names, or 0 when it is unset.
	 */
	static int resolveToolbarTheme(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references to the final value, so resourceId is the style
		// itself and not an attribute that points to it.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The current theme with the given style laid over it.
	 */
	static Resources.Theme resolveStyle(Context context, int style) {
		// A fresh copy of the context's theme, so applying the style (force true overrides
		// attributes it also sets) leaves the context's own theme unchanged.
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(style, true);
		return theme;
	}

	/**
	 * The colour of text drawn on the style's background.
	 */
	static int readColor(Resources.Theme style) {
		return resolveColor(style, android.R.attr.textColorPrimary);
	}

	/**
	 * Halfway between the given colour and the style's secondary text colour: a dimmer shade of
	 * the colour for controls that are off.
	 */
	static int blendColor(Resources.Theme style, int color) {
		int other = resolveColor(style, android.R.attr.textColorSecondary);
		// Averages each channel with integer division: (255,255,255,255) and (255,0,0,0) give
		// (255,127,127,127).
		return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2,
				(Color.red(color) + Color.red(other)) / 2,
				(Color.green(color) + Color.green(other)) / 2,
				(Color.blue(color) + Color.blue(other)) / 2);
	}

	private static int resolveColor(Resources.Theme theme, int attr) {
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		// Any other value is a resource, such as a colour state list, whose default colour stands
		// for it.
		return theme.getResources().getColorStateList(value.resourceId).getDefaultColor();
	}
}
