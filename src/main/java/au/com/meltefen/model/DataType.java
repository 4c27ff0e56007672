package au.com.meltefen.model;

import au.com.meltefen.util.EnumId;
import au.com.meltefen.util.EnumIdMap;

/**
 * Data types supported by the system.
 */
public enum DataType implements EnumId {

  UNKNOWN(0, "Unknown", null, 0, 0, 0),
  TEMPERATURE(1, "Temperature", TemperatureUnit.SYSTEM_UNIT, -273, 1000, 10),
  HUMIDITY(2, "Humidity", HumidityUnit.SYSTEM_UNIT, 0, 100, 10),  // 0 to 100%
  PRESSURE(3, "Pressure", PressureUnit.SYSTEM_UNIT, 0, 1_000, 10),
  HIGH_PRESSURE(4, "High Pressure", PressureUnit.SYSTEM_UNIT, 0, 10_000, 100),
  /**
   * Ranges are given in natural units and converted to fixed point, so a maximum of 100 is stored
   * as 100000.
   */
  CO2_CONC(5, "CO\u2082 Concentration", Co2ConcUnit.SYSTEM_UNIT, 0, 100, 2);  // 0 to 100%

  private static final EnumIdMap<DataType> idMap = EnumIdMap.newInstance(DataType.class);

  private final int id;
  private final String description;
  private final DataUnit systemUnit;
  private final int minValue;
  private final int maxValue;
  private final int maxOffset;

  private DataType(int id, String description, DataUnit systemUnit, double minValue, double maxValue,
      double maxOffset) {
    this.id = id;
    this.description = description;
    this.systemUnit = systemUnit;
    // Limits are stored scaled, for example -273 becomes -273000, matching the system values they
    // are compared with.
    this.minValue = DataValues.valueOf(minValue);
    this.maxValue = DataValues.valueOf(maxValue);
    this.maxOffset = DataValues.valueOf(maxOffset);
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String getDescription() {
    return description;
  }

  /**
   * Gets the system unit for this data type.
   *
   * @return the system unit for this data type
   */
  public DataUnit getSystemUnit() {
    return systemUnit;
  }

  /**
   * Gets the minimum value for this data type.
   *
   * @return the minimum value for this data type.
   */
  public int getMinValue() {
    return minValue;
  }

  /**
   * Gets the maximum value for this data type.
   *
   * @return the maximum value for this data type.
   */
  public int getMaxValue() {
    return maxValue;
  }

  /**
   * Gets the maximum offset for this data type.
   *
   * @return the maximum offset for this data type.
   */
  public int getMaxOffset() {
    return maxOffset;
  }

  /**
   * Determines whether a specified value is a legal value for this data type.
   *
   * @param value the specified value
   * @return {@code true} if the value is valid, otherwise {@code false}
   */
  public boolean isLegalValue(int value) {
    return DataValues.isLegalValue(value, this);
  }

  /**
   * Determines whether a specified value is a legal non-symbolic value for this data type.
   *
   * @param value the specified value
   * @return {@code true} if the value is valid, otherwise {@code false}
   */
  public boolean isLegalNonSymbolicValue(int value) {
    return DataValues.isLegalNonSymbolicValue(value, this);
  }

  @Override
  public String toString() {
    return description;
  }

  /**
   * Returns the constant with the given identifier.
   *
   * @param id the identifier
   * @return the constant with the given identifier
   */
  public static DataType valueForId(int id) {
    return idMap.valueForId(id);
  }

  /**
   * Gets the map of values to identifiers.
   *
   * @return the map of values to identifiers.
   */
  public static EnumIdMap<DataType> getIdMap() {
    return idMap;
  }
}
