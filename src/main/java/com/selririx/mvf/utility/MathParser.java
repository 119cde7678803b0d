/*
 * A recursive-descent evaluator. sum handles + and -, product handles * and /, and factor handles
 * unary minus, parentheses and numbers with their unit. All three read one shared position in the
 * expression. getInstance keeps one parser and refreshes its density on each call. calculate is
 * synchronized because the expression, position and container size are fields.
 */
package com.selririx.mvf.utility;

import android.app.Activity;
import android.util.TypedValue;

/**
 * Computes the positions and sizes of the screen files, such as "100%-3%-39px-20px": numbers in
 * px (the unit when none is written), dp, or % of the container, joined by + - * / and
 * parentheses.
 */
public class MathParser {

	private static MathParser instance;

	private float density;
	private String expression;
	private int pos;
	private int containerSize;

	public static MathParser getInstance(Activity activity) {
		if (instance == null) {
			instance = new MathParser();
		}
		// Density is reset on every call, so the activity asked for last decides the value of dp
		// in later calculations.
		instance.density = activity.getResources().getDisplayMetrics().density;
		return instance;
	}

	public static int getPxFromDip(Activity activity, int dipSize) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipSize,
				activity.getResources().getDisplayMetrics());
	}

	/** The pixels of expression in a container of containerSize pixels; 0 for no expression. */
	public synchronized double calculate(String expression, int containerSize) {
		if (expression == null || expression.trim().length() == 0) {
			return 0;
		}
		// Spaces are removed, so "10 px" reads as "10px".
		this.expression = expression.replace(" ", "");
		this.containerSize = containerSize;
		pos = 0;
		double result = sum();
		// Leftover input, such as a stray ")" or "5x", is an error rather than ignored.
		if (pos < this.expression.length()) {
			throw error();
		}
		return result;
	}

	private double sum() {
		double result = product();
		while (pos < expression.length() && (peek() == '+' || peek() == '-')) {
			// Evaluated left to right: 10-3-2 is (10-3)-2 = 5.
			result = expression.charAt(pos++) == '+' ? result + product() : result - product();
		}
		return result;
	}

	private double product() {
		double result = factor();
		while (pos < expression.length() && (peek() == '*' || peek() == '/')) {
			// Division is floating point, so dividing by 0 gives infinity rather than an error.
			result = expression.charAt(pos++) == '*' ? result * factor() : result / factor();
		}
		return result;
	}

	private double factor() {
		if (pos < expression.length() && peek() == '-') {
			pos++;
			return -factor();
		}
		if (pos < expression.length() && peek() == '(') {
			pos++;
			double result = sum();
			if (pos >= expression.length() || expression.charAt(pos++) != ')') {
				throw error();
			}
			return result;
		}
		int start = pos;
		while (pos < expression.length() && (Character.isDigit(peek()) || peek() == '.')) {
			pos++;
		}
		if (start == pos) {
			throw error();
		}
		double number = Double.parseDouble(expression.substring(start, pos));
		if (expression.startsWith("%", pos)) {
			pos++;
			// Example with containerSize 400: "100%-3%-39px-20px" gives 400 - 12 - 39 - 20 = 329.
			return number * containerSize / 100;
		} else if (expression.startsWith("dp", pos)) {
			pos += 2;
			// Uses the density from getInstance: with density 2, 10dp is 20.
			return number * density;
		} else if (expression.startsWith("px", pos)) {
			pos += 2;
		}
		// No unit, or px, means the number as written in pixels. A token such as "1.2.3" fails in
		// Double.parseDouble with NumberFormatException.
		return number;
	}

	private char peek() {
		return expression.charAt(pos);
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Bad expression at " + pos + ": " + expression);
	}
}
