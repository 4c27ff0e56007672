package au.com.meltefen.util;

import java.lang.reflect.Array;

/**
 * Implements a mapping from {@link EnumId} ID values to their associated {@link Enum} constants.
 * The ID values of an enumerated type are mapped to valid Enum values in an array for rapid mapping
 * from ID values to Enum values. In this way an Enum value can be returned in O(1) time rather than
 * O(n) if a linear scan of all Enum values were made.
 * 
 * @param <E>
 *            enumerated type
 */
public final class EnumIdMap<E extends Enum<E> & EnumId> {

	public static <E extends Enum<E> & EnumId> EnumIdMap<E> newInstance(Class<E> type) {
		return new EnumIdMap<E>(type);
	}

	// Type of enumeration on which this mapping is based.
	private final Class<E> type;

	// Maps ID values to their associated enum constants, or null if none present.
	private final E[] valueForId;

	/**
	 * Creates a new instance of a mapping from enum ID values to their associated enum constants.
	 * 
	 * @throws RuntimeException
	 *             if there are any invalid or duplicate ID values
	 * @throws NullPointerException
	 *             if any enum constant description is null
	 */
	private EnumIdMap(Class<E> type) {
		this.type = type;

		// Validate valid ID values which will also be used in creating map based on max ID value.
		int maxId = -1;
		// The first pass validates every constant before anything is allocated. It also finds the
		// largest ID, which sizes the lookup array.
		for (E e : type.getEnumConstants()) {
			int id = e.getId();
			// IDs are limited to 0-254, so the lookup array has at most 255 entries.
			if (id < 0 || id > 254)
				throw new RuntimeException("Illegal id " + id + " on " + type.getName() + " constant " + e);
			if (e.getDescription() == null)
				throw new NullPointerException("Null description on " + type.getName() + " constant " + e);
			maxId = Math.max(id, maxId);
		}

		// Allocate valueForId and populate with Enum values. That this is done in a separate
		// loop means that if uniqueness conditions are not satisfied the constructor will fail after
		// all ID values and descriptions have been validated.
		@SuppressWarnings("unchecked")
		E[] valueForId = (E[]) Array.newInstance(type, maxId + 1);
		this.valueForId = valueForId;
		for (E e : type.getEnumConstants()) {
			int id = e.getId();
			// A filled slot means two constants share an ID.
			if (valueForId[id] != null)
				throw new RuntimeException("Duplicate id " + id + " on " + type.getName() + " constants "
						+ valueForId[id] + " and " + e);
			valueForId[id] = e;
		}
	}

	/**
	 * Gets the maximum valid ID value that this map can contain. Any high-end ID values will not
	 * appear if no {@link EnumId} value with that ID exists.
	 */
	public int getMaxId() {
		// This is the largest ID present. An enum with no constants gives -1.
		return valueForId.length - 1;
	}

	/**
	 * Determines with a specified ID value corresponds to a valid id.
	 */
	public boolean isIdValid(int id) {
		return id >= 0 && id < valueForId.length && valueForId[id] != null;
	}

	/**
	 * Gets the enum constant associated with a specified ID value.
	 * 
	 * @throws EnumIdNotPresentException
	 *             if no constant has that ID
	 */
	public E valueForId(int id) {
		// The bounds check makes any int, including negatives, end in EnumIdNotPresentException
		// rather than an array index error.
		if (id >= 0 && id < valueForId.length) {
			E e = valueForId[id];
			if (e != null)
				return e;
		}
		throw new EnumIdNotPresentException(type, id);
	}
}
