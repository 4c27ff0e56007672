package au.com.meltefen.model;

import au.com.meltefen.util.DataUtil;
import au.com.meltefen.util.EnumId;
import au.com.meltefen.util.EnumIdMap;

/**
 * CO2 concentration units.
 */
public enum Co2ConcUnit implements EnumId, DataUnit {

  PERCENT_VOL(0, "Percent by Volume", "%CO\u2082"),
  PPM_VOL(1, "Parts per Million by Volume", "ppmv");

  /**
   * Values in the system are fixed-point percent by volume.
   */
  public static final Co2ConcUnit SYSTEM_UNIT = PERCENT_VOL;
  private static final EnumIdMap<Co2ConcUnit> idMap =
      EnumIdMap.newInstance(Co2ConcUnit.class);

  private final int id;
  private final String description;
  private final String symbol;

  private Co2ConcUnit(int id, String description, String symbol) {
    this.id = id;
    this.description = description;
    this.symbol = symbol;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getSymbol() {
    return symbol;
  }

  /**
   * Gets the resolution for data of this unit.
   *
   * @return the resolution for data of this unit
   */
  @Override
  public double getResolution(DataType dataType) {
    return 0.01;
  }

  /**
   * Gets the number of decimal places for data of this unit.
   *
   * @return the number of decimal places for data of this unit
   */
  @Override
  public int getDecimalPlaces(DataType dataType) {
    return 2;
  }

  @Override
  public int toSystemValue(double value) {
    assert (DataType.CO2_CONC.getSystemUnit() == PERCENT_VOL);

    if (Double.isNaN(value)) {
      throw new IllegalArgumentException("value is not a number");
    }

    switch (this) {
      case PPM_VOL:
        // 10000 ppm is one percent, so 45000 ppm becomes 4.5 percent.
        value /= 10_000;
        // fall through
      case PERCENT_VOL:
        // Scaled by the system factor, so 4.5 percent becomes 4500.
        long scaled = Math.round(value * DataValues.SCALE);
        // Clamp to the range of non-symbolic values
        if (scaled > Integer.MAX_VALUE) {
          scaled = Integer.MAX_VALUE;
        } else if (scaled < -2147483632L) {
          // The lower bound is the first value above the reserved symbol range, so a clamped value
          // is never read as a symbol.
          scaled = -2147483632L;
        }
        return (int) scaled;
      default:
        throw new UnsupportedOperationException(toString());
    }
  }

  @Override
  public int toRelativeSystemValue(double value) {
    return toSystemValue(value);
  }

  @Override
  public double fromSystemValue(int value) {
    assert (DataType.CO2_CONC.getSystemUnit() == PERCENT_VOL);

    if (DataValues.isSymbol(value)) {
      // Symbolic values have no numeric meaning and are refused.
      throw new IllegalArgumentException("value=0x" + DataUtil.toHexString(value, 4));
    }

    double result = value / (double) DataValues.SCALE;
    switch (this) {
      case PERCENT_VOL:
        return result;
      case PPM_VOL:
        return result * 10_000;
      default:
        throw new UnsupportedOperationException(toString());
    }
  }

  @Override
  public double fromRelativeSystemValue(int value) {
    return fromSystemValue(value);
  }

  @Override
  public String toString() {
    return description + " (" + symbol + ")";
  }

  /**
   * Returns the constant with the given identifier.
   *
   * @param id the identifier
   * @return the constant with the given identifier
   */
  public static Co2ConcUnit valueForId(int id) {
    return idMap.valueForId(id);
  }

  /**
   * Gets the map of values to identifiers.
   *
   * @return the map of values to identifiers.
   */
  public static EnumIdMap<Co2ConcUnit> getIdMap() {
    return idMap;
  }
}
