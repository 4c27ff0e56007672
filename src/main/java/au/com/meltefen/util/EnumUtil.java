package au.com.meltefen.util;

public class EnumUtil {

	private EnumUtil() {}

	/**
	 * Gets the maximum name length of all members of an enumerated type. Zero will be returned if
	 * the enumerition is empty.
	 * 
	 * @param enumClass
	 *            class of the enumeration
	 * @return maximum name length, or 0 if the enumeration is empty
	 */
	public static <E extends Enum<E>> int getMaxNameLength(Class<E> enumClass) {
		int maxNameLength = 0;
		// Uses name(), so an overridden toString() does not affect the result.
		for (E e : enumClass.getEnumConstants())
			maxNameLength = Math.max(maxNameLength, e.name().length());
		return maxNameLength;
	}
}
