package interpolation;

public class Interpolator {

	/**
	 * Linear interpolation over the range from b to a: offset + t * (a - b).
	 */
	public static float interpolate(float a, float b, float t, float offset) {
		return offset + t * (a - b);
	}
}
