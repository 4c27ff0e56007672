package au.com.meltefen.util;

import java.util.Arrays;
import java.util.List;

/**
 * <code>IntelHexRegion</code> represents a logical memory region in an
 * <code>IntelHexFile</code>.
 *
 * @see IntelHexFile
 */
public class IntelHexRegion {

	/**
	 * Maximum region length.
	 */
	public static final int MAX_LENGTH = 16777216;

	/**
	 * Enumeration of supported region types.
	 */
	public static enum Type {
		PROGRAM, EEPROM, CONFIG, DEVID, IDLOC;
	}

	/**
	 * Address range within a region.
	 */
	public static class Range {

		/**
		 * The address of the first item in the range.
		 */
		public final int start;

		/**
		 * The address of the last item in the range plus one.
		 */
		public final int end;

		protected Range(int start, int end) {
			this.start = start;
			this.end = end;
		}

		/**
		 * Returns a string representation of this object.
		 */
		@Override
		public String toString() {
			return DataUtil.toHexString(start, 3) + ":" + DataUtil.toHexString(end - 1, 3);
		}
	}

	/**
	 * Regions are identified by type, and the fixed address, erase size and blank value are set
	 * once in the constructor and never change.
	 */
	private final Type type;
	private final int address;
	private final int eraseSize;
	private final short blank;
	/**
	 * Each element is null until it is set, and null marks an unassigned byte. Only clear() and
	 * fillBlanks() change which elements are null, besides the setData methods.
	 */
	private final Byte[] data;

	/**
	 * Constructs a new <code>IntelHexRegion</code> instance.
	 *
	 * @param type
	 *            The region type. May not be <code>null</code>.
	 * @param address
	 *            The starting address of the region.
	 * @param length
	 *            The number of bytes in the region.
	 * @param eraseSize
	 *            The erase size in bytes.
	 * @param blank
	 *            The 1-byte or 2-byte blank value for this region.
	 *
	 * @throws NullPointerException
	 *             If <code>type</code> is <code>null</code>.
	 * @throws IllegalArgumentException
	 *             If <code>eraseSize</code>, <code>address</code> or
	 *             <code>length</code> is out of range, or if
	 *             <code>address</code> or <code>length</code> is not a multiple
	 *             of <code>eraseSize</code>, or if <code>address</code> plus
	 *             <code>length</code> exceeds <code>MAX_LENGTH</code>.
	 *
	 * @see #MAX_LENGTH
	 */
	public IntelHexRegion(Type type, int address, int length, int eraseSize, short blank) {
		if (type == null) {
			throw new NullPointerException("name");
		}
		// eraseSize is checked first because the address and length checks below divide by it. A
		// zero value would cause an ArithmeticException.
		if (eraseSize <= 0 || eraseSize > MAX_LENGTH) {
			throw new IllegalArgumentException("eraseSize=" + eraseSize);
		}
		if (address < 0 || address >= MAX_LENGTH || (address % eraseSize) != 0) {
			throw new IllegalArgumentException("address=" + DataUtil.toHexString(address, 3));
		}
		if (length <= 0 || length > MAX_LENGTH || (length % eraseSize) != 0) {
			throw new IllegalArgumentException("length=" + length);
		}
		// Both values are at most MAX_LENGTH, so their sum is at most 2 * 16777216 and cannot
		// overflow an int.
		if (address + length > MAX_LENGTH) {
			throw new IllegalArgumentException("address,length=" + DataUtil.toHexString(address, 3) + "," + length);
		}
		this.type = type;
		this.address = address;
		this.eraseSize = eraseSize;
		// A one-byte blank is copied into both bytes of a word. For example, 0x00ff becomes
		// 0xffff, and 0x3fff is kept unchanged. A negative blank is also at most 255, so it takes
		// this path as well.
		this.blank = blank > 255 ? blank : (short) ((blank << 8) | blank);
		this.data = new Byte[length];
	}

	/**
	 * Clears all data that has been assigned to this region.
	 */
	public void clear() {
		Arrays.fill(data, null);
	}

	/**
	 * Gets the type of this region.
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Gets the starting address of this region.
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * Gets the number of bytes in this region.
	 */
	public int getLength() {
		return data.length;
	}

	/**
	 * Gets the erase size for this region.
	 */
	public int getEraseSize() {
		return eraseSize;
	}

	/**
	 * Gets the blank byte or word for this region.
	 */
	public short getBlank() {
		return blank;
	}

	/**
	 * Tests whether the given address and length value specify a valid contiguous
	 * range of bytes within this region.
	 *
	 * @param address
	 *            The starting address of the range.
	 * @param length
	 *            The range length.
	 *
	 * @throws IllegalArgumentException
	 *             If any of the given values are out of range.
	 */
	public boolean isValidRange(int address, int length) {
		if (address < 0 || address >= MAX_LENGTH) {
			throw new IllegalArgumentException("address=" + DataUtil.toHexString(address, 3));
		}
		if (length <= 0 || length > MAX_LENGTH) {
			throw new IllegalArgumentException("length=" + length);
		}
		// The range must lie entirely inside the region. Being outside the region returns false,
		// while malformed arguments throw.
		if (address < this.address || address + length > this.address + data.length) {
			return false;
		}
		return true;
	}

	/**
	 * Tests whether the given address and length value specify a contiguous range
	 * of bytes that overlaps this region.
	 *
	 * @param address
	 *            The starting address of the range.
	 * @param length
	 *            The range length.
	 *
	 * @throws IllegalArgumentException
	 *             If any of the given values are out of range.
	 */
	public boolean isOverlappingRange(int address, int length) {
		if (address < 0 || address >= MAX_LENGTH) {
			throw new IllegalArgumentException("address=" + DataUtil.toHexString(address, 3));
		}
		if (length <= 0 || length > MAX_LENGTH) {
			throw new IllegalArgumentException("length=" + length);
		}
		// Ranges are half-open, so two ranges that only touch do not overlap. For example, a
		// region 0x000-0x0ff and a range starting at 0x100 give false.
		if (address < this.address + data.length && address + length > this.address) {
			return true;
		}
		return false;
	}

	/**
	 * For internal use only.
	 */
	protected Byte[] getDataStore() {
		return data;
	}

	/**
	 * Gets all data in this region as a new array. Any data that have not been set
	 * are replaced with the appropriate blank values.
	 *
	 * @return A new array holding the contents of this region.
	 */
	public byte[] getData() {
		return getData(address, new byte[data.length], 0, data.length);
	}

	/**
	 * Gets the data that have been assigned to the range of bytes in this region
	 * starting at the given <code>address</code> of length <code>dest.length</code>
	 * and copies them to <code>dest</code>. If any data in the given range have not
	 * been set they will be automatically replaced with the appropriate blank
	 * values.
	 *
	 * @param address
	 *            The address of the first byte to copy.
	 * @param dest
	 *            The array to copy the bytes to.
	 *
	 * @throws IllegalArgumentException
	 *             If any of the given values are out of range.
	 *
	 * @return The given <code>dest</code> object.
	 */
	public byte[] getData(int address, byte[] dest) {
		return getData(address, dest, 0, dest.length);
	}

	/**
	 * Gets the data that have been assigned to the range of bytes in this region
	 * starting at the given <code>address</code> of length <code>length</code>
	 * and copies them to <code>dest</code> starting at index <code>start</code>.
	 * If any data in the given range have not been set they will be automatically
	 * replaced with the appropriate blank values.
	 *
	 * @param address
	 *            The address of the first byte to copy.
	 * @param dest
	 *            The array to copy the bytes to.
	 * @param start
	 *            The first index in <code>dest</code> to write to.
	 * @param length
	 *            The number of bytes to copy.
	 *
	 * @throws IllegalArgumentException
	 *             If any of the given values are out of range.
	 *
	 * @return The given <code>dest</code> object.
	 */
	public byte[] getData(int address, byte[] dest, int start, int length) {
		if (!isValidRange(address, length)) {
			throw new IllegalArgumentException(
					"invalid address range for this region: " + DataUtil.toHexString(address, 3) + " - "
							+ DataUtil.toHexString(address + length - 1, 3));
		}
		int offset = address - this.address;
		for (int i = 0; i < length; i++) {
			// Unset bytes take the low byte of blank at even offsets and the high byte at odd
			// offsets. The parity comes from the offset in the region, not from dest. For example,
			// blank 0x3fff gives ff at even offsets and 3f at odd ones.
			dest[start + i] = (data[offset + i] != null) ? data[offset + i]
					: (offset + i) % 2 == 0 ? (byte) blank : (byte) (blank >> 8);
		}
		return dest;
	}

	/**
	 * Sets the byte values in this region starting at the given
	 * <code>address</code> to the given <code>data</code>.
	 *
	 * @param address
	 *            The address of the first byte to assign.
	 * @param data
	 *            The bytes to assign.
	 *
	 * @throws IllegalArgumentException
	 *             If any of the given values are out of range.
	 */
	public void setData(int address, byte... data) {
		setData(address, data, 0, data.length);
	}

	/**
	 * Sets the byte values in this region starting at the given
	 * <code>address</code> to <code>length</code> bytes of <code>src</code>
	 * starting at index <code>start</code>.
	 *
	 * @param address
	 *            The address of the first byte to assign.
	 * @param src
	 *            The bytes to assign.
	 *
	 * @throws IllegalArgumentException
	 *             If any of the given values are out of range.
	 */
	public void setData(int address, byte[] src, int start, int length) {
		if (!isValidRange(address, length)) {
			throw new IllegalArgumentException(
					"invalid address range for this region: " + DataUtil.toHexString(address, 3) + " - "
							+ DataUtil.toHexString(address + length - 1, 3));
		}
		int offset = address - this.address;
		for (int i = 0; i < length; i++) {
			// The src bytes are autoboxed into Byte, so a set byte always becomes non-null and can
			// only be unset again by clear().
			data[offset + i] = src[start + i];
		}
	}

	/**
	 * Gets the valid ranges in this region.
	 */
	public List<Range> getValidDataRanges() {
		return getValidDataRanges(address, data.length);
	}

	/**
	 * Gets the valid ranges in the given range.
	 */
	public List<Range> getValidDataRanges(int address, int length) {
		if (!isValidRange(address, length)) {
			throw new IllegalArgumentException(
					"invalid address range for this region: " + DataUtil.toHexString(address, 3) + " - "
							+ DataUtil.toHexString(address + length - 1, 3));
		}
		List<Range> ranges = StaticFactory.newArrayList();
		int offset = address - this.address;
		// start holds an array index, or -1 when no run of set bytes is open. Each run of non-null
		// bytes becomes one half-open Range in absolute addresses.
		int start = -1;
		for (int i = offset; i < offset + length; i++) {
			if (start == -1) {
				if (data[i] != null) {
					start = i;
				}
			} else {
				if (data[i] == null) {
					ranges.add(new Range(this.address + start, this.address + i));
					start = -1;
				}
			}
		}
		// This closes a run that reaches the end of the requested range. The run ends at the range
		// end, not at the region end.
		if (start != -1) {
			ranges.add(new Range(this.address + start, this.address + offset + length));
		}
		return ranges;
	}

	/**
	 * Returns the total number of valid data bytes in this region.
	 */
	public int getValidDataCount() {
		return getValidDataCount(address, data.length);
	}

	/**
	 * Returns the total number of valid data bytes in the given range.
	 */
	public int getValidDataCount(int address, int length) {
		if (!isValidRange(address, length)) {
			throw new IllegalArgumentException(
					"invalid address range for this region: " + DataUtil.toHexString(address, 3) + " - "
							+ DataUtil.toHexString(address + length - 1, 3));
		}
		// The range is validated here and again inside getValidDataRanges. Both checks throw the
		// same exception.
		int count = 0;
		for (Range r : getValidDataRanges(address, length)) {
			count += r.end - r.start;
		}
		return count;
	}

	/**
	 * Tests whether the data at the given address are valid.
	 *
	 * @param address
	 *            The address to test.
	 *
	 * @throws IllegalArgumentException
	 *             If <code>address</code> is is out of range.
	 *
	 * @return Returns <code>true</code> if the byte at the given
	 *         <code>address</code> has been set previously, otherwise returns
	 *         <code>false</code>.
	 */
	public boolean isValidDataAt(int address) {
		if (!isValidRange(address, 1)) {
			throw new IllegalArgumentException("invalid address for this region: " + DataUtil.toHexString(address, 3));
		}
		if (data[address - this.address] != null) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces any bytes in the given range that have not been set with either
	 * random pseudo-data or the blank values of this region.
	 */
	public void fillBlanks(int address, int length, boolean randomizeNOPs) {
		if (!isValidRange(address, length)) {
			throw new IllegalArgumentException(
					"invalid address range for this region: " + DataUtil.toHexString(address, 3) + " - "
							+ DataUtil.toHexString(address + length - 1, 3));
		}
		int offset = address - this.address;
		for (int i = 0; i < length; i++) {
			if (data[offset + i] == null) {
				if (!randomizeNOPs) {
					// This uses the same even/odd blank split as getData, so the stored bytes
					// match what getData would have returned for the unset bytes.
					data[offset + i] = (offset + i) % 2 == 0 ? (byte) blank : (byte) (blank >> 8);
				} else {
					byte b = (byte) (Math.random() * 256);
					// A random byte at an odd offset gets its upper four bits forced to 1, while a
					// byte at an even offset stays fully random.
					if ((offset + i) % 2 == 1) {
						b |= 0xf0;
					}
					data[offset + i] = b;
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		int c = 0;
		int valid = getValidDataCount();
		sb.append("[" + type + " region, " + data.length + " byte" + (data.length == 1 ? ", " : "s, ") + valid
				+ " valid byte" + (valid == 1 ? "]\r\n" : "s]\r\n"));
		for (int i = 0; i < data.length; i++) {
			if (c == 0) {
				sb.append(DataUtil.toHexString(address + i, 3) + ":");
			}
			Byte b = data[i];
			sb.append(b != null ? " " + DataUtil.toHexString(b) : " --");
			// Only printable ASCII from 32 to 126 is shown in the text column. Negative bytes,
			// 0x80 and above, fail the lower bound and print as a space.
			sb2.append(b != null && b >= 32 && b <= 126 ? (char) (int) b : " ");
			if (++c == 16) {
				sb.append("  " + sb2 + "\r\n");
				sb2.setLength(0);
				c = 0;
			}
		}
		if (c != 0) {
			// The last partial line is padded to 16 columns, so its text column lines up with the
			// full lines.
			while (c++ != 16) {
				sb.append("   ");
				sb2.append(" ");
			}
			sb.append("  " + sb2 + "\r\n");
		}
		return sb.toString();
	}
}
