/*
 * Null-aware static comparisons: two nulls match, and a null never matches a non-null. Otherwise
 * the test is equals, a Similar's isSimilar, or an absolute difference within a tolerance.
 */
package com.ralnevan.android.sdk;

class Comparer {

	public static boolean areSimilar(Similar left, Object right) {
		return (left == null && right == null)
				|| (left != null && left.isSimilar(right));
	}

	public static boolean areDoublesClose(Double left, Double right,
			double tolerance) {
		// NaN counts as missing, so NaN matches null or NaN. The difference must be strictly below
		// the tolerance, so with a tolerance of 0.5 the values 1.0 and 1.5 are not close.
		boolean isDoubleLeft = left != null && !Double.isNaN(left.doubleValue());
		boolean isDoubleRight = right != null && !Double.isNaN(right.doubleValue());

		return (!isDoubleLeft && !isDoubleRight)
				|| (isDoubleLeft
						&& isDoubleRight
						&& Math.abs(left.doubleValue() - right.doubleValue()) < tolerance);
	}

	public static boolean areFloatsClose(Float left, Float right,
			float tolerance) {
		boolean isFloatLeft = left != null && !Float.isNaN(left.floatValue());
		boolean isFloatRight = right != null && !Float.isNaN(right.floatValue());

		return (!isFloatLeft && !isFloatRight)
				|| (isFloatLeft
						&& isFloatRight
						&& Math.abs(left.floatValue() - right.floatValue()) < tolerance);
	}

	public static boolean areEqual(Object left, Object right) {
		return (left == null && right == null)
				|| (left != null && left.equals(right));
	}

	public static interface Similar {
		boolean isSimilar(Object right);
	}
}
