package com.melrolia.cwtlib.RangeFunctor;

/**
 * The scales start, start+step, ... up to end inclusive: (1, 1, 8) gives 1..8, eight rows.
 */
public class LinearRangeFunctor {
	private final double start;
	private final double step;
	private final int count;

	public LinearRangeFunctor(double start, double step, double end) {
		this.start = start;
		this.step = step;
		// The small margin keeps end when rounding leaves it just above the last step.
		this.count = (int) Math.floor((end - start) / step + 1e-9) + 1;
	}

	public int count() {
		return count;
	}

	public double value(int i) {
		return start + i * step;
	}
}
