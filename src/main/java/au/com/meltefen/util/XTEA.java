package au.com.meltefen.util;

/**
 * XTEA block cipher, as used for upgrade files: 8-byte blocks, each two 32-bit words
 * little-endian as in {@link DataUtil}.
 */
public final class XTEA {

	private static final int DELTA = 0x9e3779b9;

	private final int[] key;
	private final int rounds;

	/**
	 * @param key    the 128-bit key as four words
	 * @param rounds the number of cycles, 32 for standard XTEA
	 */
	public XTEA(int[] key, int rounds) {
		// Cloned, so later changes to the caller's array do not change the key.
		this.key = key.clone();
		this.rounds = rounds;
	}

	/**
	 * Encrypts the data in place, a multiple of 8 bytes.
	 */
	public void encrypt(byte[] data) {
		// Each 8-byte block is encrypted on its own, with the same key and no chaining.
		for (int i = 0; i < data.length; i += 8) {
			int v0 = DataUtil.toInt(data, i, 4);
			int v1 = DataUtil.toInt(data, i + 4, 4);
			int sum = 0;
			for (int r = 0; r < rounds; r++) {
				// int arithmetic wraps modulo 2^32, and >>> keeps the right shift unsigned.
				v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]);
				sum += DELTA;
				v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]);
			}
			DataUtil.putArray(v0, data, i, 4);
			DataUtil.putArray(v1, data, i + 4, 4);
		}
	}

}
