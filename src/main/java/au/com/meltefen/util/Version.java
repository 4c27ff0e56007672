package au.com.meltefen.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A version of up to four dot-separated numbers: major, minor, revision and variant. Missing parts
 * are 0, so "1.2" is 1.2.0.0.
 */
public final class Version implements Comparable<Version> {

	/**
	 * One to four groups of digits, with no sign, spaces or empty parts, so "1..2" and " 1.0"
	 * fail.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("[0-9]+(\\.[0-9]+){0,3}");

	/** major, minor, revision, variant */
	private final int[] parts = new int[4];

	/**
	 * @throws IllegalArgumentException if the text is not one to four dot-separated numbers
	 */
	public Version(String version) {
		if (!VERSION_PATTERN.matcher(version).matches()) throw new IllegalArgumentException("version=" + version);
		String[] s = version.split("\\.");
		// A part too large for an int makes parseInt throw NumberFormatException.
		for (int i = 0; i < s.length; i++) parts[i] = Integer.parseInt(s[i]);
	}

	/**
	 * Reads four bytes: major, minor, revision and variant.
	 */
	public Version(byte[] data, int offset) {
		// Needs four bytes from offset; & 0xff reads each byte unsigned, so 0xFF gives 255, not
		// -1.
		for (int i = 0; i < parts.length; i++) parts[i] = data[offset + i] & 0xff;
	}

	/**
	 * Parses a comma-separated list such as "1.0, 1.1".
	 */
	public static List<Version> listOf(String versions) {
		List<Version> list = StaticFactory.newArrayList();
		// Each entry is trimmed, so spaces after commas are allowed; an empty entry throws
		// IllegalArgumentException.
		for (String v : versions.split(",")) list.add(new Version(v.trim()));
		return list;
	}

	public int getMajor() {return parts[0];}
	public int getMinor() {return parts[1];}
	public int getRevision() {return parts[2];}
	public int getVariant() {return parts[3];}

	@Override
	public int compareTo(Version v) {
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != v.parts[i]) return Integer.compare(parts[i], v.parts[i]);
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Version) && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(parts);
	}

	/**
	 * Major and minor, then revision and variant only where needed: 1.2.0.0 gives "1.2", 1.2.0.3
	 * gives "1.2.0.3".
	 */
	@Override
	public String toString() {
		int n = parts[3] != 0 ? 4 : parts[2] != 0 ? 3 : 2;
		StringBuilder sb = new StringBuilder(Integer.toString(parts[0]));
		for (int i = 1; i < n; i++) sb.append('.').append(parts[i]);
		return sb.toString();
	}

}
