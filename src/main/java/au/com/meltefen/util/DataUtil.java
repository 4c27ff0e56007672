package au.com.meltefen.util;

import java.nio.ByteBuffer;

/**
 * Static helpers for hex and text rendering and little-endian packing. Multi-byte lengths are
 * limited to 0-8 because a long holds at most eight bytes.
 */
public final class DataUtil {

	private DataUtil() {}
	
	/**
	 * Returns a string containing the two-character representation of an 8-bit byte value in 
	 * hexadecimal;
	 * 
	 * @param value
	 *            number to convert
	 * @return string with hexadecimal representation of number (2 chars)
	 */
	public static String toHexString(int value) {
		char high;
		char low;
		// Only the low 8 bits of value are used. A negative byte such as (byte) 0xAB widens to
		// 0xFFFFFFAB, and the masks still give "AB".
		high = (char) ((value >> 4) & 0xf);
		// Nibbles 0-9 map to '0'..'9' and 10-15 to 'A'..'F'; for example 12 becomes 'A' - 10 + 12
		// = 'C'.
		high += (high < 10) ? '0' : ('A' - 10);
		low = (char) (value & 0xf);
		low += (low < 10) ? '0' : ('A' - 10);
		return String.valueOf(new char[] { high, low });
	}

	/**
	 * Returns a string containing a hexadecimal representation of an array of bytes.
	 * 
	 * @param data
	 *            bytes to convert
	 * @return a string representation of the bytes in hex
	 */
	public static String toHexString(byte... data) {
		// Covers the whole array, with a single space between bytes.
		return toHexString(data, 0, data.length, " ");
	}

	/**
	 * Returns a string containing a hexadecimal representation of a subset of an array of bytes.
	 * 
	 * @param data   bytes to convert
	 * @param offset offset in array of first byte to convert
	 * @param length byte length of subset
	 * @return a string representation of the bytes in hex
	 */
	public static String toHexString(byte[] data, int offset, int length) {
		return toHexString(data, offset, length, " ");
	}

	/**
	 * Returns a string containing a hexadecimal representation of a subset of an array of bytes.
	 * 
	 * @param data   bytes to convert
	 * @param offset offset in array of first byte to convert
	 * @param length byte length of subset
	 * @param sep    string to separate bytes in Hex; may be null
	 * @return a string representation of the bytes in hex
	 */
	public static String toHexString(byte[] data, int offset, int length, String sep) {
		// Each byte is followed by the separator, and the trailing one is cut off afterwards.
		// Bytes 0x01, 0xFF with sep " " give "01 FF", and an empty range gives "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			sb.append(toHexString(data[offset + i]));
			if (sep != null)
				sb.append(sep);
		}
		// The length check stops an empty result from being shortened below zero.
		if (sep != null && sb.length() > 0)
			sb.setLength(sb.length() - sep.length());
		return sb.toString();
	}

	/**
	 * Returns a string containing a hexadecimal representation of a number of specified byte
	 * length.
	 * 
	 * @param value
	 *            number to convert
	 * @param length
	 *            number of bytes to represent number
	 * @return a string containing a hexadecimal representation of the specified value
	 * @throws IllegalArgumentException
	 *             if length is not 0-8
	 */
	public static String toHexString(long value, int length) {
		// A length of 0 gives "". Bytes above length are dropped, so toHexString(0x12345, 2) gives
		// "2345".
		if (length < 0 || length > 8)
			throw new IllegalArgumentException("length=" + length);
		StringBuilder sb = new StringBuilder();
		// high byte first
		for (int i = 0; i < length; i++)
			sb.append(toHexString((int) (value >> (8 * (length - 1 - i))) & 0xff));
		return sb.toString();
	}

	/**
	 * Returns a string containing a hexadecimal representation of the remaining bytes of a
	 * bytebuffer and then restores the buffer position.
	 * 
	 * @param buf
	 *            bytebuffer to convert
	 * @return a string representation of the bytes in hex
	 */
	public static String toHexString(ByteBuffer buf) {
		// Copies position..limit. The position is restored so the caller's buffer is left where it
		// was.
		byte[] data = new byte[buf.remaining()];
		int pos = buf.position();
		buf.get(data);
		buf.position(pos);
		return toHexString(data);
	}

	/**
	 * Returns a text string containing a visible character representation of an array of bytes.
	 * Printable characters are those from ' ' to '~'; all others are replaced with spaces.
	 * 
	 * @param data
	 *            bytes to convert
	 * @return a string representation of the bytes as (basic) text
	 */
	public static String toTextString(byte... data) {
		return toTextString(data, 0, data.length);
	}

	/**
	 * Returns a text string containing a visible character representation of a subset of an array of bytes.
	 * Printable characters are those from ' ' to '~'; all others are replaced with spaces.
	 * 
	 * @param data   bytes to convert
	 * @param offset offset in array of first byte to convert
	 * @param length byte length of subset
	 * @return a string representation of the bytes as (basic) text
	 */
	public static String toTextString(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Masking before the cast maps negative bytes to 128-255, so they are blanked rather
			// than shown as other characters.
			char c = (char) (data[offset + i] & 0xff);
			sb.append(c < 32 || c > 126 ? ' ' : c);
		}
		return sb.toString();
	}

	/**
	 * Converts an array of bytes to a little-endian integer.
	 * 
	 * @param data array of bytes (max four)
	 * @return integer value
	 */
	public static int toInt(byte... data) {
		return toInt(data, 0, data.length);
	}

	/**
	 * Converts a subset of an array of bytes to a little-endian integer.
	 * 
	 * @param data   source array
	 * @param offset offset of first byte to convert
	 * @param length length of subset
	 * @return integer value
	 */
	public static int toInt(byte[] data, int offset, int length) {
		if (length < 0 || length > 4)
			throw new IllegalArgumentException("length=" + length);
		// Four bytes fill an int. A fourth byte with its high bit set makes the narrowed result
		// negative.
		return (int) toLong(data, offset, length);
	}

	/**
	 * Converts an array of bytes to a little-endian long.
	 * 
	 * @param data array of bytes (max eight)
	 * @return long value
	 */
	public static long toLong(byte... data) {
		return toLong(data, 0, data.length);
	}

	/**
	 * Converts a subset of an array of bytes to a little-endian long.
	 * 
	 * @param data   source array
	 * @param offset offset of first byte to convert
	 * @param length length of subset
	 * @return long value
	 */
	public static long toLong(byte[] data, int offset, int length) {
		if (length < 0 || length > 8)
			throw new IllegalArgumentException("length=" + length);
		long result = 0;
		// Byte i lands at bits 8*i upward, so {0x34, 0x12} gives 0x1234. Widening to long before
		// the shift lets shifts of 32 or more work.
		for (int i = 0; i < length; i++)
			result |= (long) (data[offset + i] & 0xff) << (8 * i);
		return result;
	}

	/**
	 * Converts an integer value to a little-endian byte array of specified length. The value is
	 * truncated if the length is less than the natural length, and trailing bytes are zero if the
	 * length is greater than the natural length.
	 * 
	 * @param value  the long value to convert
	 * @param length the length of the resulting array
	 * @return a little-endian array of bytes representing the number
	 */
	public static byte[] toBytes(long value, int length) {
		if (length < 0 || length > 8)
			throw new IllegalArgumentException("length=" + length);
		byte[] ba = new byte[length];
		for (int i = 0; i < length; i++) {
			// Low byte first. The shift is arithmetic, so for a negative value the bytes past its
			// natural length are 0xFF.
			ba[i] = (byte) value;
			value >>= 8;
		}
		return ba;
	}

	/**
	 * Puts a little-endian integer value into consecutive array bytes. The value is truncated if the
	 * length is less than the natural length, and trailing bytes are zero if the length is greater
	 * than the natural length.
	 * 
	 * @param value  the long value to convert
	 * @param data   the byte array to populate
	 * @param offset the offset in the array of the first byte to put
	 * @param length the number of bytes to put
	 */
	public static void putArray(long value, byte[] data, int offset, int length) {
		if (length < 0 || length > 8)
			throw new IllegalArgumentException("length=" + length);
		// Writes length bytes into the caller's array from offset, low byte first.
		while (length-- > 0) {
			data[offset++] = (byte) (value & 0xff);
			value >>= 8;
		}
	}

	/**
	 * Swaps orientation of array by reversing final-to-first bytes in place.
	 * 
	 * @param data
	 *            array of byte values
	 * @return orientation-swapped array
	 */
	public static byte[] reverse(byte[] data) {
		// Reverses in place and returns the same array. With an odd length the middle byte stays
		// put.
		for (int i = 0; i < data.length / 2; i++) {
			byte tmp = data[i];
			data[i] = data[data.length - 1 - i];
			data[data.length - 1 - i] = tmp;
		}
		return data;
	}

	/**
	 * Encode a series of booleans as bits in bytes.
	 * 
	 * @param bits
	 *            boolean values of up to 8 bits, returning least signifcant bit first
	 * @return encoded bits as byte value
	 */
	public static byte encodeBits(boolean... bits) {
		// Bit i of the result is bits[i], so (true, false, true) gives 0x05. No arguments give 0.
		if (bits.length > 8)
			throw new IllegalArgumentException("bits.length=" + bits.length);
		int result = 0;
		for (int i = 0; i < bits.length; i++)
			if (bits[i])
				result |= 1 << i;
		return (byte) result;
	}
}
