package com.melrolia.cwtlib.Wavelet;

/**
 * The Mexican hat, c(1-t^2)exp(-t^2/2) with c = 2/(sqrt(3)*pi^(1/4)), so that its L2 norm is 1.
 */
public class MexicanHat extends Wavelet {
	private static final double C = 2 / (Math.sqrt(3) * Math.pow(Math.PI, 0.25));

	/**
	 * c*sqrt(2*pi)*w^2*exp(-w^2/2). It is 0 at w = 0, so a constant offset in the signal drops out.
	 */
	@Override
	public double fourier(double w) {
		return C * Math.sqrt(2 * Math.PI) * w * w * Math.exp(-w * w / 2);
	}
}
