package au.com.meltefen.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * IntelHexFile.java
 * 
 * Load, store, and manipulate Intel Hex file data. All file ranges must be preallocated by adding
 * regions to this file object. Multiple non-contiguous regions of various types are permitted. Gaps
 * may exist in the file and sparse image objects are supported.
 * 
 */

public class IntelHexFile {

	/**
	 * An inner (non-static) class, so it is created through an IntelHexFile instance.
	 */
	public class FileFormatException extends Exception {
		private static final long serialVersionUID = 1L;

		public FileFormatException(String msg) {
			super(msg);
		}
	}

	/**
	 * A map for each region in a file, based on the type member of the region. Map keys are in type
	 * member order.
	 */
	private final Map<IntelHexRegion.Type, IntelHexRegion> regions = StaticFactory
			.newEnumMap(IntelHexRegion.Type.class);

	/**
	 * Comments that appear at the end of the file.
	 */
	private final List<String> comments = StaticFactory.newArrayList();

	/**
	 * Constructs a new empty hexfile with empty regions.
	 */
	public IntelHexFile() {
	}

	/**
	 * Clears all comments and data in the file.
	 */
	public void clear() {
		clearData();
		clearComments();
	}

	/**
	 * Adds a region to the file. The region may not overlap with any region already present in the
	 * file. Only one region of each type is permitted.
	 * 
	 * @param region
	 *            the region to add.
	 * @throws IllegalArgumentException
	 *             if region overlaps an existing one.
	 */
	public void addRegion(IntelHexRegion region) {
		// The addition must not overlap with any existing regions.
		for (IntelHexRegion r : regions.values())
			if (r.isOverlappingRange(region.getAddress(), region.getLength()))
				throw new IllegalArgumentException("region overlaps with an existing region");
		// The map is keyed by type, so a region of an existing type replaces the earlier one.
		regions.put(region.getType(), region);
	}

	/**
	 * Gets the region corresponding to a specified type. Only a single type exists for each region.
	 * 
	 * @param type
	 *            identifier for region to get.
	 * @returns a reference to the region associated with the specified region type.
	 * @throws IllegalArgumentException
	 *             if {@code type} does not correspond to an allocated region.
	 */
	public IntelHexRegion getRegion(IntelHexRegion.Type type) {
		IntelHexRegion hexRegion = regions.get(type);
		if (hexRegion == null)
			throw new IllegalArgumentException("no region of type: " + type);
		return hexRegion;
	}

	/**
	 * Gets the region containing a specified range. Only a single region can contain the specified
	 * range; regions may not overlap (but intervening blank regions are permitted.
	 * 
	 * @param address
	 *            start address of range
	 * @param length
	 *            number of bytes in range
	 * @returns a reference to the region that contains the specified range
	 * @throws IllegalArgumentException
	 *             if {@code address} and {@code length} do not correspond to a valid permitted range
	 *             in the file.
	 * @see {@link IntelHexRegion#isValidRange(int, int)}
	 */
	public IntelHexRegion getRegion(int address, int length) {
		// Regions cannot overlap, so at most one contains the range, and the first match is
		// returned.
		for (IntelHexRegion r : regions.values())
			if (r.isValidRange(address, length))
				return r;
		throw new IllegalArgumentException("no region for address range: " + DataUtil.toHexString(address, 3)
				+ " - " + DataUtil.toHexString(address + length - 1, 3));
	}

	/**
	 * Clears all comments in the file.
	 */
	public void clearComments() {
		comments.clear();
	}

	/**
	 * Returns a list of comments from the end of the file.
	 */
	public List<String> getComments() {
		return Collections.unmodifiableList(comments);
	}

	/**
	 * Adds a comment (from the end of the file).
	 */
	public void addComment(String comment) {
		comments.add(comment);
	}

	/**
	 * Sets all region data to their default values; ranges are left unchanged.
	 */
	public void clearData() {
		for (IntelHexRegion r : regions.values())
			r.clear();
	}

	/**
	 * Gets a specified range of bytes from the file.
	 * 
	 * @param address
	 *            start address in file to get data from.
	 * @param length
	 *            number of bytes to get.
	 * @return an array of bytes allocated to the requested length and populated with data from the
	 *         file.
	 */
	public byte[] getData(int address, int length) {
		byte[] data = new byte[length];
		// The range may span regions. Each step takes up to the end of the region holding the
		// current address; for example, a region ending at 0xFF read from 0xF0 for 0x20 bytes
		// supplies 0x10, and the next region supplies the other 0x10.
		for (int pos = 0; length > 0;) {
			IntelHexRegion r = getRegion(address, 1);
			int len = Math.min(r.getLength() - (address - r.getAddress()), length);
			r.getData(address, data, pos, len);
			address += len;
			pos += len;
			length -= len;
		}
		return data;
	}

	/**
	 * Sets a specified range of bytes in the file. The range may span several regions but every
	 * address must lie within an allocated region.
	 * 
	 * @param address
	 *            start address in file to put data to.
	 * @param data
	 *            data to write to range.
	 */
	public void setData(int address, byte[] data) {
		for (int pos = 0, length = data.length; length > 0;) {
			IntelHexRegion r = getRegion(address, 1);
			int len = Math.min(r.getLength() - (address - r.getAddress()), length);
			r.setData(address, data, pos, len);
			address += len;
			pos += len;
			length -= len;
		}
	}

	/**
	 * Loads and parses an Intel hex file to the data file. Each record is a ':' followed by hex
	 * byte pairs: data length (1 byte), address (2 bytes), record type (1 byte), data (length
	 * bytes) and a checksum (1 byte) that makes the sum of all record bytes zero. Lines after the
	 * end-of-file record are kept as comments.
	 * 
	 * @param file
	 *            a reference to the file object to read.
	 * @throws FileFormatException
	 * @throws IOException
	 */
	public void loadIntelHex(File file) throws FileFormatException, IOException {
		loadIntelHex(new FileInputStream(file));
	}

	/**
	 * Loads and parses an Intel hex file to the data file from an input stream. Each record is a
	 * ':' followed by hex byte pairs: data length (1 byte), address (2 bytes), record type (1 byte),
	 * data (length bytes) and a checksum (1 byte) that makes the sum of all record bytes zero. Lines
	 * after the end-of-file record are kept as comments.
	 * 
	 * @param istream
	 *            a reference to the input stream to read.
	 * @throws FileFormatException
	 * @throws IOException
	 */
	public void loadIntelHex(InputStream istream) throws FileFormatException, IOException {
		BufferedReader br = null;
		try {
			// InputStreamReader without a charset uses the platform default. Hex records are
			// ASCII.
			br = new BufferedReader(new InputStreamReader(istream));
			int lineNum = 0;
			int segment = 0;
			// Comments are replaced, but region data is not cleared, so addresses absent from the
			// file keep their earlier values.
			comments.clear();

			for (String line; (line = br.readLine()) != null;) {
				line = line.trim();
				lineNum++;
				if (line.length() == 0)
					continue;
				// 10 hex digits is a record with no data. 520 is (5 + 255) bytes times 2 for the
				// largest data length.
				if (!line.matches("^:[0-9a-fA-F]{10,520}$"))
					throw new FileFormatException("error in hex file at line " + lineNum);

				// Parse line into fields based on string indices.
				int dataLength = Integer.parseInt(line.substring(1, 3), 16);
				int address = Integer.parseInt(line.substring(3, 7), 16);
				int recordType = Integer.parseInt(line.substring(7, 9), 16);
				// A record is ':' plus 2 digits for each of 5 + dataLength bytes. Length 2 gives 1
				// + 14 = 15 characters.
				if (line.length() != dataLength * 2 + 11)
					throw new FileFormatException("error in hex file at line " + lineNum);
				int checksum = 0;
				// Sums the length, both address bytes, the type, the data and the checksum byte. A
				// valid record totals 0 modulo 256.
				for (int i = 0; i < dataLength + 5; i++)
					checksum = (checksum + Integer.parseInt(line.substring(2 * i + 1, 2 * i + 3), 16)) % 256;
				if (checksum != 0)
					throw new FileFormatException("checksum error in hex file at line " + lineNum);

				// Only some commands are supported.
				IntelHexRegion r;
				byte data[];
				switch (recordType) {
					case 0x00: // Data
						// segment supplies bits 16-23. Keeping it below 256 keeps addresses within
						// 24 bits, which matches the 3-byte hex in error messages.
						int addr = (segment << 16) + address;
						try {
							r = getRegion(addr, dataLength);
						} catch (IllegalArgumentException ex) {
							throw new FileFormatException(ex.getMessage());
						}
						data = new byte[dataLength];
						for (int i = 0; i < dataLength; i++)
							data[i] = (byte) Short.parseShort(line.substring(2 * i + 9, 2 * i + 11), 16);
						r.setData(addr, data);
						break;

					case 0x04: // Extended linear address (upper 16 address bits)
						if (dataLength != 2 || address != 0)
							throw new FileFormatException("error in hex file at line " + lineNum);
						segment = Integer.parseInt(line.substring(9, 13), 16);
						if (segment >= 256)
							throw new FileFormatException("segment too high in hex file at line " + lineNum);
						break;

					case 0x01: // end of file
						if (dataLength == 0 && address == 0) {
							// Read the rest of the file as comments.
							while ((line = br.readLine()) != null)
								comments.add(line);
							// Returning here skips the missing end-of-file error below.
							return;
						}
						throw new FileFormatException("error in hex file at line " + lineNum);

					default:
						throw new FileFormatException("unsupported record type in hex file at line " + lineNum);
				}
			}
			// Reached only when the input ends without an end-of-file record.
			throw new FileFormatException("missing end-of-file record in hex file at line " + lineNum);
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					// ignore
				}
		}
	}

	/**
	 * Saves data to Intel Hex formatted file.
	 * 
	 * @param file
	 *            a reference to the file object to write to.
	 */
	public void saveIntelHex(File file) throws IOException {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(file));
			// Iterate over regions and segments.
			int segment = -1;
			// An EnumMap iterates in Type declaration order, so regions are written in that order.
			for (IntelHexRegion region : regions.values()) {

				// Write each valid data range.
				for (IntelHexRegion.Range range : region.getValidDataRanges()) {
					for (int addr = range.start; addr < range.end;) {
						StringBuffer sb = new StringBuffer();

						// Group data into lines which must terminate on a 16-byte boundary.
						// the initial chunk may be only part way into such a boundary.
						int len = Math.min(range.end - addr, 16 - (addr & 0x0F));
						byte[] data = new byte[len];
						region.getData(addr, data, 0, len);

						// Write record to change segment if necessary.
						if ((addr >> 16) != segment) {
							segment = (addr >> 16);
							// The record bytes are 02, 00, 00, 04, hi, lo, so the checksum is -(6
							// + hi + lo) masked to a byte. Segment 1 gives -8 & 0xff = 0xF8.
							bw.write(":02000004" + DataUtil.toHexString(segment, 2)
									+ DataUtil.toHexString(-6 - (segment >> 8) - (segment & 0xff) & 0xff) + "\r\n");
						}

						int cs = 0;
						sb.append(':');
						sb.append(DataUtil.toHexString(len));
						cs += len;
						// toHexString(int) keeps only the low byte, so this writes bits 8-15. The
						// segment bits added to cs are multiples of 256 and drop out of the
						// checksum.
						sb.append(DataUtil.toHexString(addr >> 8));
						cs += addr >> 8;
						sb.append(DataUtil.toHexString(addr & 0xff));
						cs += addr & 0xff;
						sb.append("00");
						for (int j = 0; j < len; j++) {
							sb.append(DataUtil.toHexString(data[j]));
							cs += data[j] & 0xff;
						}
						// The mask turns a sum of 0 into checksum 00 instead of 256.
						sb.append(DataUtil.toHexString(256 - (cs & 0xff) & 0xff));
						sb.append("\r\n");
						bw.write(sb.toString());
						addr += len;
					}
				}
			}
			// end of file record
			bw.write(":00000001FF\r\n");
			// Comments follow the end-of-file record, which is where loadIntelHex reads them back
			// from.
			for (String comment : comments)
				bw.write(comment + "\r\n");
		} finally {
			if (bw != null)
				bw.close();
		}
	}

	/**
	 * Returns a multi-line string containing a description of all regions in the file as described
	 * in {@link IntelHexRegion#toString()}.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (IntelHexRegion r : regions.values()) {
			if (sb.length() != 0)
				sb.append("\r\n");
			sb.append(r);
		}
		return sb.toString();
	}
}
