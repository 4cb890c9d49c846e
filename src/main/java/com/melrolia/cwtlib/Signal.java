package com.melrolia.cwtlib;

/**
 * n samples with their real and imaginary parts (im may be null: a real signal) and the sampling
 * rate fs. The name is the callers' label; nothing reads it.
 */
public class Signal {
	final int n;
	final double[] re;
	final double[] im;
	final double fs;

	public Signal(int n, double[] re, double[] im, double fs, String name) {
		this.n = n;
		this.re = re;
		this.im = im;
		this.fs = fs;
	}
}
