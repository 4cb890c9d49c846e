package com.melrolia.cwtlib.Wavelet;

/**
 * A mother wavelet, given by its Fourier transform, which CWTalgorithm.cwtft multiplies with the
 * signal's spectrum.
 */
public abstract class Wavelet {
	/**
	 * The Fourier transform of the mother wavelet at angular frequency w (radians per sample).
	 */
	public abstract double fourier(double w);
}
