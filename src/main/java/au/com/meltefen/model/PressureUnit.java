/*
 * Pressure units that convert readings to and from an int system value counted in thousandths of a
 * kilopascal. Each conversion applies a per-unit factor to reach kPa, then scales by 1000, rounds
 * and clamps; reading back reverses these steps. Each unit also carries a display resolution and a
 * decimal-place count, which HIGH_PRESSURE coarsens tenfold. Relative conversions delegate to the
 * absolute ones, since no unit here has an offset.
 */
package au.com.meltefen.model;

import au.com.meltefen.util.DataUtil;
import au.com.meltefen.util.EnumId;
import au.com.meltefen.util.EnumIdMap;

public enum PressureUnit implements EnumId, DataUnit
{
	KILOPASCAL(0, "Kilopascal", "kPa", 0.1, 1),
	BAR(1, "Bar", "bar", 0.001, 3),
	PSI(2, "PSI", "psi", 0.01, 2),
	STD_ATMOSPHERE(3, "Standard Atmosphere", "atm", 0.001, 3),
	TECH_ATMOSPHERE(4, "Technical Atmosphere", "at", 0.001, 3),
	TORR(5, "Torr", "Torr", 1, 0),
	MM_OF_MERCURY(6, "Millimeters of Mercury", "mmHg", 1, 0);

	public static final PressureUnit SYSTEM_UNIT = KILOPASCAL;

	private static final EnumIdMap<PressureUnit> idMap = EnumIdMap.newInstance(PressureUnit.class);

	private final int id;
	private final String description;
	private final String symbol;
	private final double resolution;
	private final int decimalPlaces;

	private PressureUnit(int id, String description, String symbol, double resolution, int decimalPlaces)
	{
		this.id = id;
		this.description = description;
		this.symbol = symbol;
		this.resolution = resolution;
		this.decimalPlaces = decimalPlaces;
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
		// Under HIGH_PRESSURE, kPa shows steps of 1 instead of 0.1, and bar shows 0.01 instead of
		// 0.001.
		return dataType == DataType.HIGH_PRESSURE ? 10 * resolution : resolution;
	}

	@Override
	public int getDecimalPlaces(DataType dataType)
	{
		// One fewer decimal place matches the tenfold coarser resolution: kPa goes from 1 place to
		// 0.
		return dataType == DataType.HIGH_PRESSURE ? decimalPlaces - 1 : decimalPlaces;
	}

	@Override
	public int toSystemValue(double value)
	{
		assert DataType.PRESSURE.getSystemUnit() == KILOPASCAL;
		if (Double.isNaN(value)) throw new IllegalArgumentException("value is not a number");
		// Brings the value into kPa first: 1.5 bar becomes 150 kPa, and 10 psi becomes 68.9475728
		// kPa.
		switch (this)
		{
			case KILOPASCAL:
				break;
			case BAR:
				value *= 100;
				break;
			case PSI:
				value *= 6.89475728;
				break;
			case STD_ATMOSPHERE:
				value *= 101.32501;
				break;
			case TECH_ATMOSPHERE:
				value *= 98.0665;
				break;
			case TORR:
			// Both share one factor, so they convert identically.
			case MM_OF_MERCURY:
				value *= 0.133322;
				break;
			default:
				throw new UnsupportedOperationException(toString());
		}
		// 150 kPa stores 150000, and 68.9475728 kPa rounds to 68948; results outside the int range
		// clamp, which caps the stored pressure near 2147483.647 kPa.
		long sysVal = Math.round(1000 * value);
		if (sysVal > Integer.MAX_VALUE) sysVal = Integer.MAX_VALUE;
		else if (sysVal < -2147483632L) sysVal = -2147483632L;
		return (int)sysVal;
	}

	@Override
	public int toRelativeSystemValue(double value)
	{
		return toSystemValue(value);
	}

	@Override
	public double fromSystemValue(int sysVal)
	{
		assert DataType.PRESSURE.getSystemUnit() == KILOPASCAL;
		// Symbol values hold no reading and are rejected.
		if (DataValues.isSymbol(sysVal)) throw new IllegalArgumentException("value=0x" + DataUtil.toHexString(sysVal, 4));
		// Undoes the scaling before dividing by the unit's factor: 150000 gives 150.0 kPa, which
		// becomes 1.5 for BAR.
		double value = sysVal / 1000.0;
		switch (this)
		{
			case KILOPASCAL:
				return value;
			case BAR:
				return value / 100;
			case PSI:
				return value / 6.89475728;
			case STD_ATMOSPHERE:
				return value / 101.32501;
			case TECH_ATMOSPHERE:
				return value / 98.0665;
			case TORR:
			case MM_OF_MERCURY:
				return value / 0.133322;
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

	public static PressureUnit valueForId(int id)
	{
		return idMap.valueForId(id);
	}

	public static EnumIdMap<PressureUnit> getIdMap()
	{
		return idMap;
	}
}
