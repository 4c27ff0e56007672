package au.com.meltefen.util;

import java.lang.reflect.Array;

/**
 * Wraps an array to provide a {@link #toString()} method with one of a selection of formatting
 * options.
 */
public final class ArrayToString {

    /** Formatting options for {@link ArrayToString#toString()}. */
    private static enum Format {

        /** Comma-separated, square brackets. */
        DEFAULT,

        /** Hex string. */
        HEX
    }

    /**
     * Gets an {@code ArrayToString} wrapping a {@code byte} array, with the {@link Format#DEFAULT}
     * format.
     */
    public static ArrayToString asDefault(byte... array) {
        return new ArrayToString(array, Format.DEFAULT);
    }

    /**
     * Gets an {@code ArrayToString} wrapping a {@code short} array, with the {@link Format#DEFAULT}
     * format.
     */
    public static ArrayToString asDefault(short... array) {
        return new ArrayToString(array, Format.DEFAULT);
    }

    /**
     * Gets an {@code ArrayToString} wrapping a {@code int} array, with the {@link Format#DEFAULT}
     * format.
     */
    public static ArrayToString asDefault(int... array) {
        return new ArrayToString(array, Format.DEFAULT);
    }

    /**
     * Gets an {@code ArrayToString} wrapping a {@code long} array, with the {@link Format#DEFAULT}
     * format.
     */
    public static ArrayToString asDefault(long... array) {
        return new ArrayToString(array, Format.DEFAULT);
    }

    /**
     * Gets an {@code ArrayToString} wrapping a {@code float} array, with the {@link Format#DEFAULT}
     * format.
     */
    public static ArrayToString asDefault(float... array) {
        return new ArrayToString(array, Format.DEFAULT);
    }

    /**
     * Gets an {@code ArrayToString} wrapping a {@code double} array, with the {@link Format#DEFAULT}
     * format.
     */
    public static ArrayToString asDefault(double... array) {
        return new ArrayToString(array, Format.DEFAULT);
    }

    /**
     * Gets an {@code ArrayToString} wrapping a {@code char} array, with the {@link Format#DEFAULT}
     * format.
     */
    public static ArrayToString asDefault(char... array) {
        return new ArrayToString(array, Format.DEFAULT);
    }

    /**
     * Gets an {@code ArrayToString} wrapping a {@code boolean} array, with the {@link
     * Format#DEFAULT} format.
     */
    public static ArrayToString asDefault(boolean... array) {
        return new ArrayToString(array, Format.DEFAULT);
    }

    /**
     * Gets an {@code ArrayToString} wrapping an {@code Object} array, with the {@link
     * Format#DEFAULT} format.
     */
    public static ArrayToString asDefault(Object... array) {
        return new ArrayToString(array, Format.DEFAULT);
    }


    /**
     * Gets an  {@code ArrayToString} wrapping a {@code byte} array, with the {@link Format#HEX}
     * format.
     */
    public static ArrayToString asHex(byte... array) {
        return new ArrayToString(array, Format.HEX);
    }


    /**
     * Holds any array type, or null, so one wrapper can serve every primitive overload; Array
     * reflection reads it later.
     */
    private final Object array;

    private final Format format;

    /**
     * The array is not copied, so later changes to it show up in the output of toString.
     */
    private ArrayToString(Object array, Format format) {
        this.array  = array;
        this.format = format;
    }

    @Override
    public String toString() {
        // A null array prints as "null", matching how Java formats a null reference.
        if (array == null) return "null";

        switch (format) {
            case DEFAULT:
                StringBuilder sb = new StringBuilder("[");
                // Array.getLength and Array.get work on primitive arrays as well, boxing each
                // element as it is read.
                int l = Array.getLength(array);
                for (int i = 0; i < l; i++) {
                    sb.append(Array.get(array, i)).append(", ");
                }
                // Drops the trailing ", " separator; an empty array leaves just "[" and prints as
                // "[]".
                if (sb.length() > 1) sb.setLength(sb.length() - 2);
                return sb.append(']').toString();

            case HEX:
                // This cast holds only because asHex is the sole factory that selects HEX, and it
                // accepts byte arrays only.
                return "[" + DataUtil.toHexString((byte[]) array) + "]";

            default:
                // Every Format value has a case above, so reaching here means a new format was
                // added without handling it.
                throw new AssertionError();
        }
    }

}
