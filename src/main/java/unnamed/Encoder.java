package unnamed;

/**
 * One-way hash of strings: MD5 of the UTF-8 bytes, written as Base64 without padding (22 chars),
 * short enough for record store names ("I_" + hash + "_n" stays within 32 chars).
 * CLDC has no MessageDigest, so MD5 is done here.
 */
public final class Encoder
{
	private static final char[] BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private static final int[] SHIFT = {
		7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
		5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
		4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
		6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };

	private static final int[] K = {
		0xD76AA478, 0xE8C7B756, 0x242070DB, 0xC1BDCEEE,
		0xF57C0FAF, 0x4787C62A, 0xA8304613, 0xFD469501,
		0x698098D8, 0x8B44F7AF, 0xFFFF5BB1, 0x895CD7BE,
		0x6B901122, 0xFD987193, 0xA679438E, 0x49B40821,
		0xF61E2562, 0xC040B340, 0x265E5A51, 0xE9B6C7AA,
		0xD62F105D, 0x02441453, 0xD8A1E681, 0xE7D3FBC8,
		0x21E1CDE6, 0xC33707D6, 0xF4D50D87, 0x455A14ED,
		0xA9E3E905, 0xFCEFA3F8, 0x676F02D9, 0x8D2A4C8A,
		0xFFFA3942, 0x8771F681, 0x6D9D6122, 0xFDE5380C,
		0xA4BEEA44, 0x4BDECFA9, 0xF6BB4B60, 0xBEBFBC70,
		0x289B7EC6, 0xEAA127FA, 0xD4EF3085, 0x04881D05,
		0xD9D4D039, 0xE6DB99E5, 0x1FA27CF8, 0xC4AC5665,
		0xF4292244, 0x432AFF97, 0xAB9423A7, 0xFC93A039,
		0x655B59C3, 0x8F0CCC92, 0xFFEFF47D, 0x85845DD1,
		0x6FA87E4F, 0xFE2CE6E0, 0xA3014314, 0x4E0811A1,
		0xF7537E82, 0xBD3AF235, 0x2AD7D2BB, 0xEB86D391 };

	public Encoder()
	{
	}

	/**
	 * MD5 of the UTF-8 bytes of s, as unpadded Base64.
	 */
	public String encode(final String s)
	{
		final byte[] digest = md5(StringUtil.toBytes(s));
		final StringBuffer sb = new StringBuffer(22);
		for (int i = 0; i < digest.length; i += 3) {
			final int b0 = digest[i] & 0xFF;
			final int b1 = (i + 1 < digest.length) ? (digest[i + 1] & 0xFF) : 0;
			final int b2 = (i + 2 < digest.length) ? (digest[i + 2] & 0xFF) : 0;
			sb.append(BASE64[b0 >> 2]);
			sb.append(BASE64[((b0 & 3) << 4) | (b1 >> 4)]);
			if (i + 1 < digest.length) {
				sb.append(BASE64[((b1 & 15) << 2) | (b2 >> 6)]);
			}
			if (i + 2 < digest.length) {
				sb.append(BASE64[b2 & 63]);
			}
		}
		return sb.toString();
	}

	private static byte[] md5(final byte[] data)
	{
		final int length = data.length;
		final int padded = ((length + 8) / 64 + 1) * 64;
		final byte[] msg = new byte[padded];
		System.arraycopy(data, 0, msg, 0, length);
		msg[length] = (byte) 0x80;
		final long bits = (long) length * 8;
		for (int i = 0; i < 8; ++i) {
			msg[padded - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int a0 = 0x67452301;
		int b0 = 0xEFCDAB89;
		int c0 = 0x98BADCFE;
		int d0 = 0x10325476;
		final int[] m = new int[16];
		for (int off = 0; off < padded; off += 64) {
			for (int j = 0; j < 16; ++j) {
				final int p = off + j * 4;
				m[j] = (msg[p] & 0xFF) | ((msg[p + 1] & 0xFF) << 8) | ((msg[p + 2] & 0xFF) << 16) | ((msg[p + 3] & 0xFF) << 24);
			}
			int a = a0, b = b0, c = c0, d = d0;
			for (int i = 0; i < 64; ++i) {
				int f;
				int g;
				if (i < 16) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (i < 32) {
					f = (d & b) | (~d & c);
					g = (5 * i + 1) & 15;
				} else if (i < 48) {
					f = b ^ c ^ d;
					g = (3 * i + 5) & 15;
				} else {
					f = c ^ (b | ~d);
					g = (7 * i) & 15;
				}
				final int t = d;
				d = c;
				c = b;
				final int x = a + f + K[i] + m[g];
				b = b + ((x << SHIFT[i]) | (x >>> (32 - SHIFT[i])));
				a = t;
			}
			a0 += a;
			b0 += b;
			c0 += c;
			d0 += d;
		}
		final byte[] out = new byte[16];
		final int[] words = { a0, b0, c0, d0 };
		for (int w = 0; w < 4; ++w) {
			for (int i = 0; i < 4; ++i) {
				out[w * 4 + i] = (byte) (words[w] >>> (8 * i));
			}
		}
		return out;
	}
}
