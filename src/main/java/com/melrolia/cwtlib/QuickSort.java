package com.melrolia.cwtlib;

import java.util.Arrays;

public class QuickSort {
	/**
	 * Sorts the first count values of a ascending, in place.
	 */
	static void sort(float[] a, int count) {
		Arrays.sort(a, 0, count);
	}
}
