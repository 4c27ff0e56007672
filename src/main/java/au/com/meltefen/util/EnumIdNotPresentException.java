package au.com.meltefen.util;

/**
 * Thrown when an enum ID is requested that isn't assigned to any enum constant.
 */
public final class EnumIdNotPresentException extends RuntimeException {

	private static final long serialVersionUID = 1503827196920350086L;

	/**
	 * Constructs a new instance of EnumIdNotPresentException.
	 * 
	 * @param type
	 *            enumerated type associated with the ID
	 * @param id
	 *            ID that has no associated type
	 */
	public EnumIdNotPresentException(Class<? extends Enum<?>> type, int id) {
		// The message is the enum class name and the ID, e.g. "pkg.Kind id 7".
		super(type.getName() + " id " + id);
	}
}
