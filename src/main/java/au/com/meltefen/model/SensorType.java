/*
 * Sensor models, each keyed by a numeric id and tied to the DataType its readings belong to, with
 * lookups by id through a shared map. UNKNOWN has no data type, so getDataType returns null for
 * it, and callers must allow for that.
 */
package au.com.meltefen.model;

import au.com.meltefen.util.EnumId;
import au.com.meltefen.util.EnumIdMap;

public enum SensorType implements EnumId
{
	UNKNOWN(0, "Unknown", null),
	DS18B20(1, "Digital", DataType.TEMPERATURE),
	HIH4000(2, "Standard", DataType.HUMIDITY),
	THERMOCOUPLE(3, "Thermocouple", DataType.TEMPERATURE),
	RTD_PT100(4, "RTD (Pt100)", DataType.TEMPERATURE),
	MPX4250A(5, "Standard", DataType.PRESSURE),
	OBA9(6, "Standard", DataType.CO2_CONC);

	private static final EnumIdMap<SensorType> idMap = EnumIdMap.newInstance(SensorType.class);

	private final int id;
	private final String description;
	private final DataType dataType;

	private SensorType(int id, String description, DataType dataType)
	{
		this.id = id;
		this.description = description;
		this.dataType = dataType;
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

	public DataType getDataType()
	{
		return dataType;
	}

	@Override
	public String toString()
	{
		// Several models share the text "Standard", so this string doesn't identify a model; use
		// the id with valueForId for that.
		return description;
	}

	public static SensorType valueForId(int id)
	{
		return idMap.valueForId(id);
	}

	public static EnumIdMap<SensorType> getIdMap()
	{
		return idMap;
	}
}
