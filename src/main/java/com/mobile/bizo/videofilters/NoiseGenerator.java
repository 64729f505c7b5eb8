/*
 * computeOffset samples warpNoise at two diagonal points derived from the scaled time, clamps each
 * result to [0, 1] and scales it by strength times duration. warpNoise chains three fractalNoise
 * passes, each feeding its result into the next pass's coordinates. fractalNoise sums three
 * octaves of valueNoise, which interpolates corner hashes. Every helper is static and stateless.
 */
package com.mobile.bizo.videofilters;

import android.graphics.PointF;

import util.MathUtil;

/**
 * Domain-warped value noise used to compute a pseudo-random 2D offset.
 */
public class NoiseGenerator {

	private static class Vec2 {

		double x;

		double y;

		public Vec2(double xy) {
			this(xy, xy);
		}

		public Vec2(double x, double y) {
			super();
			this.x = x;
			this.y = y;
		}
	}

	private static double fractalNoise(Vec2 p) {
		double r = 0.0;
		double f = 1.13;
		double a = 0.57;
		// Three octaves, with frequency times 1.61 and amplitude times 0.47 each time, so the sum
		// stays below 0.57 + 0.268 + 0.126 ≈ 0.964.
		for (int i = 0; i < 3; i++) {
			r += valueNoise(new Vec2((p.x - 1.0) * f, (p.y - 1.0) * f)) * a;
			f *= 1.61;
			a *= 0.47;
		}
		return r;
	}

	private static double valueNoise(Vec2 p) {
		Vec2 i = new Vec2(Math.floor(p.x), Math.floor(p.y));
		Vec2 f = new Vec2(p.x - Math.floor(p.x), p.y - Math.floor(p.y));
		double a = hash(i);
		double b = hash(new Vec2(i.x + 1.0, i.y));
		double c = hash(new Vec2(i.x, i.y + 1.0));
		double d = hash(new Vec2(i.x + 1.0, i.y + 1.0));
		// Smoothstep weights f²(3 - 2f); the return value is a bilinear blend of the four corner
		// hashes, so it stays within [0, 1).
		Vec2 u = new Vec2(f.x * f.x * (3.0 - 2.0 * f.x), f.y * f.y * (3.0 - 2.0 * f.y));
		return (a * (1.0 - u.x) + b * u.x) + (c - a) * u.y * (1.0 - u.x) + (d - b) * u.x * u.y;
	}

	private static double warpNoise(Vec2 uv, double time) {
		time *= 0.75;

		Vec2 acom0 = new Vec2(3.0 * Math.sin(0.035 * time), 3.0 * Math.sin(0.05 * time));
		Vec2 acom1 = new Vec2(3.25);
		double a = fractalNoise(new Vec2(uv.x * acom1.x + acom0.x, uv.y * acom1.y + acom0.y));

		Vec2 bcom0 = new Vec2(1.2 * Math.sin(0.09 * time), 1.2 * Math.sin(0.11 * time));
		Vec2 bcom1 = new Vec2(0.75);
		double b = fractalNoise(new Vec2((uv.x + a) * bcom1.x + bcom0.x, (uv.y + a) * bcom1.y + bcom0.y));

		Vec2 dcom0 = new Vec2(1.9 * Math.sin(-time * 0.01) - 0.6, 1.9 * Math.sin(time * 0.1) - 0.5);
		Vec2 dcom1 = new Vec2(1.25);
		double d = fractalNoise(new Vec2((uv.x + b) * dcom1.x + dcom0.x, (uv.y + b) * dcom1.y + dcom0.y));

		return d;
	}

	private static double hash(Vec2 p) {
		double sin = Math.sin(p.y * 78.233 + p.x * 12.9898);
		// The fractional part of the sine, in [0, 1).
		return sin - Math.floor(sin);
	}

	public static PointF computeOffset(float strength, float duration, float progress) {
		double amount = strength * duration;
		double currentTime  = duration * 20.0 * progress;
		Vec2 uv1 = new Vec2(0.25 + currentTime);
		Vec2 uv2 = new Vec2(currentTime + 0.75);
		// The noise time is progress itself, while currentTime only moves the sample points. For
		// example, strength 0.1 and duration 2 give an amount of 0.2, so each offset component
		// lies in [0, 0.2].
		double warped = warpNoise(uv1, progress);
		double nx = MathUtil.clamp(warped, 0.0, 1.0);
		double ny = MathUtil.clamp(warpNoise(uv2, progress), 0.0, 1.0);
		return new PointF((float) (nx * amount), (float) (ny * amount));
	}
}
