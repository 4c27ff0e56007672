/*
 * Gives new, empty, mutable collections from generic static methods, so that the assignment target
 * supplies the type arguments; each call makes a fresh instance and no state is shared.
 */
package au.com.meltefen.util;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * Generic factories of empty collections, so that the type arguments are inferred.
 */
public final class StaticFactory {

	private StaticFactory() {}

	public static <E> ArrayList<E> newArrayList() {return new ArrayList<E>();}

	public static <E> HashSet<E> newHashSet() {return new HashSet<E>();}

	public static <K, V> HashMap<K, V> newHashMap() {return new HashMap<K, V>();}

	public static <K, V> LinkedHashMap<K, V> newLinkedHashMap() {return new LinkedHashMap<K, V>();}

	public static <K, V> TreeMap<K, V> newTreeMap() {return new TreeMap<K, V>();}

	/**
	 * EnumMap needs the key's Class object at run time, as enum type arguments are erased.
	 */
	public static <K extends Enum<K>, V> EnumMap<K, V> newEnumMap(Class<K> keyType) {return new EnumMap<K, V>(keyType);}

}
