package au.com.meltefen.model;

import au.com.meltefen.util.EnumId;

/**
 * A unit of data.
 */
public interface DataUnit extends EnumId {

  /**
   * Gets this unit's name.
   *
   * @return this unit's name
   */
  String name();

  /**
   * Gets this unit's description.
   *
   * @return this unit's description
   */
  @Override
  String getDescription();

  /**
   * Gets the symbol for this unit.
   *
   * @return the symbol for this unit
   */
  String getSymbol();

  /**
   * Gets the resolution for data of this unit.
   *
   * @return the resolution for data of this unit
   */
  double getResolution(DataType dataType);

  /**
   * Gets the number of decimal places for data of this unit.
   *
   * @return the number of decimal places for data of this unit
   */
  int getDecimalPlaces(DataType dataType);

  /**
   * Converts a non-symbolic value from a double in this unit to an integer in the system
   * unit.
   *
   * @param value the value
   * @return the fixed-point integer value in the system unit
   */
  int toSystemValue(double value);

  /**
   * Converts a relative value from a double in this unit to an integer in the system unit.
   *
   * @param value the value
   * @return the fixed-point integer value in the system unit
   */
  int toRelativeSystemValue(double value);

  /**
   * Converts a non-symbolic value from an integer in the system unit to a double in this
   * unit.
   *
   * @param value the fixed-point system-unit value
   * @return the double value
   */
  double fromSystemValue(int value);

  /**
   * Converts a relative value from an integer in the system unit to a double in this unit.
   *
   * @param value the fixed-point system-unit value
   * @return the double value
   */
  double fromRelativeSystemValue(int value);
}
