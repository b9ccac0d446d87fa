/*
 * Returns a uniform int in [0, n): for powers of two it scales 31 random bits, and otherwise it
 * rejects draws from the final partial range.
 */
package unnamed;

import java.util.Random;

public final class BoundedRandom extends Random {

	public final int nextBounded(int n) {
		int bits, val;
		if (n <= 0)
			throw new IllegalArgumentException("n must be positive");

		if ((n & -n) == n) return /* i.e., n is a power of 2 */ (int)
				((n * (long) next(31)) >> 31);

		do {
			bits = next(31);
			val = bits % n;
		} while (bits - val + (n - 1) < 0);
		return val;
	}
}
