package au.com.meltefen.model;

import java.text.DecimalFormat;

/**
 * Fixed-point values supported by the system.
 */
public final class DataValues {

  /**
   * Scaling factor.
   */
  public static final int SCALE = 1_000;

  // Special values
  public static final int NO_VALUE = -0x80000000;
  /**
   * The symbols take the four lowest int values; isSymbol reserves the sixteen values from
   * NO_VALUE up.
   */
  public static final int ERROR = NO_VALUE + 1;
  public static final int PEGGED_LOW = NO_VALUE + 2;
  public static final int PEGGED_HIGH = NO_VALUE + 3;

  private static final int LAST_SYMBOL = PEGGED_HIGH;

  private static final String NO_VALUE_STRING = "";
  private static final String ERROR_STRING = "ERROR";
  private static final String PEGGED_LOW_STRING = "LOW";
  private static final String PEGGED_HIGH_STRING = "HIGH";

  private DataValues() {
    // This class should not be instantiated.
  }

  /**
   * Converts a double value to a system-unit fixed-point value.
   *
   * @param value the value
   * @return the fixed-point value
   */
  public static int valueOf(double value) {
    return (int) Math.round(value * SCALE);
  }

  /**
   * Converts a fixed-point value to a double value.
   *
   * @param value the fixed-point value
   * @return the double value
   */
  public static double toDouble(int value) {
    if (isSymbol(value)) {
      throw new IllegalArgumentException("value is symbolic: " + value);
    }
    return value / (double) SCALE;
  }

  /**
   * Converts a value to a string.
   *
   * @param value the value
   * @return the string
   */
  public static String toString(int value) {
    if (isSymbol(value)) {
      switch (value) {
        case NO_VALUE:
          return NO_VALUE_STRING;
        case ERROR:
          return ERROR_STRING;
        case PEGGED_LOW:
          return PEGGED_LOW_STRING;
        case PEGGED_HIGH:
          return PEGGED_HIGH_STRING;
        default:
          break;
      }
      throw new IllegalArgumentException("value=" + value);
    }
    return Double.toString(value / (double) SCALE);
  }

  /**
   * Converts the string representation output by {@link #toString} back into an integer.
   *
   * @param value the value
   * @return the integer
   */
  public static int parseValue(String value) {
    value = value.trim().toUpperCase();
    // The empty string parses back to NO_VALUE, so blank input means no value rather than an
    // error.
    if (value.equals(NO_VALUE_STRING)) {
      return NO_VALUE;
    } else if (value.equals(ERROR_STRING)) {
      return ERROR;
    } else if (value.equals(PEGGED_LOW_STRING)) {
      return PEGGED_LOW;
    } else if (value.equals(PEGGED_HIGH_STRING)) {
      return PEGGED_HIGH;
    }
    // Non-symbol text must be a decimal number, otherwise Double.parseDouble throws; 1.25 becomes
    // 1250.
    return (int) Math.round(Double.parseDouble(value) * SCALE);
  }

  /**
   * Determines whether a specified value is a symbol.
   *
   * @param value the specified value
   * @return {@code true} if the value is a symbol, otherwise {@code false}
   */
  public static boolean isSymbol(int value) {
    // Clearing the low four bits maps the sixteen lowest int values onto NO_VALUE, so reserved
    // values beyond PEGGED_HIGH also count as symbols.
    if ((value & ~0xF) == NO_VALUE) {
      return true;
    }
    return false;
  }

  /**
   * Determines whether a specified value is a legal symbol value.
   *
   * @param value the specified value
   * @return {@code true} if the value is a legal symbol, otherwise {@code false}
   */
  public static boolean isLegalSymbol(int value) {
    // Only the four defined symbols are legal; the remaining reserved values are symbols but not
    // legal ones.
    if (value <= LAST_SYMBOL) {
      return true;
    }
    return false;
  }

  /**
   * Determines whether a provided value is a legal value for the specified data type.
   *
   * @param value    the value
   * @param dataType the data type
   * @return {@code true} if the value is legal, otherwise {@code false}
   */
  public static boolean isLegalValue(int value, DataType dataType) {
    if (isLegalSymbol(value)
        || (value >= dataType.getMinValue() && value <= dataType.getMaxValue())) {
      return true;
    }
    return false;
  }

  /**
   * Determines whether a provided offset value is a legal offset value for the specified data
   * type.
   *
   * @param value    the value
   * @param dataType the data type
   * @return {@code true} if the value is legal, otherwise {@code false}
   */
  public static boolean isLegalOffsetValue(int value, DataType dataType) {
    // Offsets are limited in either direction, so with a maximum offset of 10000 any value from
    // -10000 to 10000 passes.
    if (Math.abs(value) <= dataType.getMaxOffset()) {
      return true;
    }
    return false;
  }

  /**
   * Determines whether a provided value is a legal non-symbolic value for the specified data
   * type.
   *
   * @param value    the value
   * @param dataType the data type
   * @return {@code true} if the value is legal, otherwise {@code false}
   */
  public static boolean isLegalNonSymbolicValue(int value, DataType dataType) {
    if (!isSymbol(value) && value >= dataType.getMinValue() && value <= dataType.getMaxValue()) {
      return true;
    }
    return false;
  }

  /**
   * Formats a value of a particular data type with an associated unit.
   *
   * @param value    the value
   * @param dataType the data type
   * @param dataUnit the data unit
   * @param showUnit {@code true} if the unit should be included, otherwise {@code false}
   * @param offset   {@code true} if the value is a relative value, otherwise {@code false}
   * @return the formatted value
   */
  public static String format(int value, DataType dataType, DataUnit dataUnit, boolean showUnit,
      boolean offset) {
    int decimalPlaces = dataUnit.getDecimalPlaces(dataType);
    if (offset) {
      if (!isLegalOffsetValue(value, dataType)) {
        throw new IllegalArgumentException("value=" + value + ", dataType=" + dataType);
      }
    } else {
      if (!isLegalValue(value, dataType)) {
        throw new IllegalArgumentException("value=" + value + ", dataType=" + dataType);
      }
    }
    // Legal symbols are printed by name without a unit.
    if (isSymbol(value)) {
      return toString(value);
    } else {
      double localValue = round(
          offset ? dataUnit.fromRelativeSystemValue(value) : dataUnit.fromSystemValue(value),
          dataType, dataUnit);
      DecimalFormat df = new DecimalFormat("0");
      df.setMinimumFractionDigits(decimalPlaces);
      df.setMaximumFractionDigits(decimalPlaces);
      return df.format(localValue) + (showUnit ? dataUnit.getSymbol() : "");
    }
  }

  /**
   * Rounds a value to the resolution of the data unit.
   */
  public static double round(double value, DataType dataType, DataUnit dataUnit) {
    double resolution = dataUnit.getResolution(dataType);
    // Rounds to a multiple of the resolution, so 12.3456 at 0.01 gives 12.35.
    return Math.round(value / resolution) * resolution;
  }
}
