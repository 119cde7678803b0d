/*
 * Turns colour strings from the screen files into colour ints, and into drawables: vertical
 * gradient backgrounds and tinted copies of resource images.
 */
package com.selririx.mvf.utility;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Colours of the screen files and the drawables made of them.
 */
public class DrawUtility {

	/** A colour written "#RRGGBB" (or "#AARRGGBB"). */
	public static int getColorFromRgb(String rgb) {
		// Surrounding spaces are trimmed. Anything Color.parseColor rejects throws
		// IllegalArgumentException.
		return Color.parseColor(rgb.trim());
	}

	/**
	 * A background of width by height pixels: one colour, or "top,bottom" for a vertical gradient
	 * from the first colour to the second.
	 */
	public static Drawable getGradientDrawable(String colors, int width, int height) {
		// Example: "#FF0000, #0000FF" fades from red at the top to blue at the bottom. "#FF0000"
		// alone uses red at both ends, giving a flat colour. Any parts after the second are
		// ignored.
		String[] parts = colors.split(",");
		int top = getColorFromRgb(parts[0]);
		int bottom = parts.length > 1 ? getColorFromRgb(parts[1]) : top;
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { top, bottom });
		drawable.setSize(width, height);
		return drawable;
	}

	/** The drawable resId painted in color; null when there is no colour. */
	public static Drawable changeImgColor(Activity activity, int resId, Integer color) {
		if (color == null) {
			return null;
		}
		// mutate() gives this drawable its own state, so the filter does not tint other uses of
		// the same resource.
		Drawable drawable = activity.getResources().getDrawable(resId).mutate();
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	public static Drawable changeImgColor(Activity activity, int resId, String color) {
		// The parsed int is boxed and is never null, so this overload never returns null.
		return changeImgColor(activity, resId, getColorFromRgb(color));
	}
}
