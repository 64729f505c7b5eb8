/*
 * Computes smooth 2-D noise. Each integer lattice corner gets a pseudo-random unit gradient from a
 * hash of its coordinates, and the four corner dot products are blended with a quintic fade, so
 * the same (x, y) always gives the same value.
 */
package com.mobile.bizo.videofilters;

/**
 * 2-D gradient noise in [-1, 1].
 */
public class Wave {

	public static double noise(double x, double y) {
		int x0 = (int) Math.floor(x);
		int y0 = (int) Math.floor(y);
		// Offsets inside the cell, in [0, 1). Example: x = -1.25 gives x0 = -2 and fx = 0.75;
		// floor, unlike an int cast, keeps fx non-negative.
		double fx = x - x0;
		double fy = y - y0;
		double u = fade(fx);
		double v = fade(fy);
		double n00 = grad(x0, y0, fx, fy);
		double n10 = grad(x0 + 1, y0, fx - 1, fy);
		double n01 = grad(x0, y0 + 1, fx, fy - 1);
		double n11 = grad(x0 + 1, y0 + 1, fx - 1, fy - 1);
		double nx0 = n00 + u * (n10 - n00);
		double nx1 = n01 + u * (n11 - n01);
		// Unit gradients give at most sqrt(0.5) in magnitude; scaled to fill [-1, 1].
		return Math.max(-1, Math.min(1, (nx0 + v * (nx1 - nx0)) * Math.sqrt(2)));
	}

	private static double fade(double t) {
		// Equals 6t^5 - 15t^4 + 10t^3, which is 0 at t=0 and 1 at t=1 with zero slope and
		// curvature at both ends, so neighbouring cells join smoothly.
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static double grad(int ix, int iy, double dx, double dy) {
		// The int multiplications overflow and wrap, which Java defines, and that wrapping is part
		// of the mixing.
		int h = ix * 374761393 + iy * 668265263;
		h = (h ^ (h >>> 13)) * 1274126177;
		// The low 16 bits of the hash pick an angle in [0, 2π), giving a unit gradient.
		double angle = (h & 0xffff) / 65536.0 * 2 * Math.PI;
		return Math.cos(angle) * dx + Math.sin(angle) * dy;
	}
}
