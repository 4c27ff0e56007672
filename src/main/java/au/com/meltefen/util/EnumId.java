package au.com.meltefen.util;

/**
 * EnumIdMap requires each constant's ID to be 0-254 and unique, and its description to be
 * non-null.
 */
public interface EnumId {

	/**
	 * Returns the unique byte-range ID value of this enum
	 */
	public abstract int getId();

	/**
	 * Returns a human-readable description of this enum
	 */
	public abstract String getDescription();
}
