/*
 * Single-unit humidity scale that converts relative humidity to and from an int system value
 * counted in thousandths of a percent. It shows values in whole steps of 1 with no decimal places.
 * The relative conversions delegate to the absolute ones, since this scale has no offset to leave
 * out.
 */
package au.com.meltefen.model;

import au.com.meltefen.util.DataUtil;
import au.com.meltefen.util.EnumId;
import au.com.meltefen.util.EnumIdMap;

public enum HumidityUnit implements EnumId, DataUnit
{
	RELATIVE(0, "Relative", "%RH");

	public static final HumidityUnit SYSTEM_UNIT = RELATIVE;

	private static final EnumIdMap<HumidityUnit> idMap = EnumIdMap.newInstance(HumidityUnit.class);

	private final int id;
	private final String description;
	private final String symbol;

	private HumidityUnit(int id, String description, String symbol)
	{
		this.id = id;
		this.description = description;
		this.symbol = symbol;
	}

	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public String getSymbol()
	{
		return symbol;
	}

	@Override
	public double getResolution(DataType dataType)
	{
		return 1;
	}

	@Override
	public int getDecimalPlaces(DataType dataType)
	{
		return 0;
	}

	@Override
	public int toSystemValue(double value)
	{
		// Checked only when assertions are enabled.
		assert DataType.HUMIDITY.getSystemUnit() == RELATIVE;
		// NaN is rejected here because Math.round would otherwise quietly turn it into 0.
		if (Double.isNaN(value)) throw new IllegalArgumentException("value is not a number");
		switch (this)
		{
			case RELATIVE:
				// 55.4 %RH becomes 55400; infinities round to the long extremes and are then
				// clamped below.
				long sysVal = Math.round(1000 * value);
				// Clamps to the int range, with the floor raised to -2147483632.
				if (sysVal > Integer.MAX_VALUE) sysVal = Integer.MAX_VALUE;
				else if (sysVal < -2147483632L) sysVal = -2147483632L;
				return (int)sysVal;
			default:
				throw new UnsupportedOperationException(toString());
		}
	}

	@Override
	public int toRelativeSystemValue(double value)
	{
		return toSystemValue(value);
	}

	@Override
	public double fromSystemValue(int sysVal)
	{
		assert DataType.HUMIDITY.getSystemUnit() == RELATIVE;
		// Values that DataValues flags as symbols carry no reading and are rejected; otherwise
		// 55400 gives back 55.4.
		if (DataValues.isSymbol(sysVal)) throw new IllegalArgumentException("value=0x" + DataUtil.toHexString(sysVal, 4));
		double value = sysVal / 1000.0;
		switch (this)
		{
			case RELATIVE:
				return value;
			default:
				throw new UnsupportedOperationException(toString());
		}
	}

	@Override
	public double fromRelativeSystemValue(int sysVal)
	{
		return fromSystemValue(sysVal);
	}

	@Override
	public String toString()
	{
		return description + " (" + symbol + ")";
	}

	public static HumidityUnit valueForId(int id)
	{
		return idMap.valueForId(id);
	}

	public static EnumIdMap<HumidityUnit> getIdMap()
	{
		return idMap;
	}
}
