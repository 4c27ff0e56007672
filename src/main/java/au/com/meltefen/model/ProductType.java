/*
 * Catalogue of device kinds keyed by a numeric id, each tagged with a set of features that the
 * boolean getters query. Only ids 1, 3, 15, 16, 20, 21, 22 and 24 carry features, so only they
 * report isSupported; the others still decode through valueForId. Every description is empty, so
 * toString yields an empty string for each constant.
 */
package au.com.meltefen.model;

import au.com.meltefen.util.EnumId;
import au.com.meltefen.util.EnumIdMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum ProductType implements EnumId
{
	EPHEMERAL(0, ""),
	LOGGER_AEROCOMM_900(1, "", Feature.V1, Feature.LOGGER, Feature.VIA_GATEWAY),
	GATEWAY_SERIAL_AEROCOMM_900(2, ""),
	LOGGER_SERIAL(3, "", Feature.V1, Feature.LOGGER),
	GATEWAY_USB_CDC_AEROCOMM_900(4, ""),
	REGULATOR(5, ""),
	JUNCTION_BOX(6, ""),
	PATARKER_COORDINATOR(7, ""),
	PATARKER_LOGGER(8, ""),
	PATARKER_DISPLAY_UNIT_CONTROLLER(9, ""),
	PATARKER_DISPLAY_UNIT(10, ""),
	PATARKER_DISPLAY_UNIT_COMBINED(11, ""),
	DIGITAL_IO_8CH(12, ""),
	LOGGER_AEROCOMM_2400(13, ""),
	GATEWAY_SERIAL_AEROCOMM_2400(14, ""),
	LOGGER_ETHERNET(15, "", Feature.V1, Feature.LOGGER),
	GATEWAY_ETHERNET_AEROCOMM_900(16, "", Feature.V1, Feature.GATEWAY),
	ANALOG_SENSOR(17, ""),
	GOLF_WARNING_SYSTEM(18, ""),
	GATEWAY_ETHERNET_AEROCOMM_2400(19, ""),
	/**
	 * Unlike the other logger types, this one is not V1, and it is the only sleeper.
	 */
	HAYLEY_WIRELESS_SENSOR(20, "", Feature.LOGGER, Feature.VIA_GATEWAY, Feature.SLEEPER),
	GATEWAY_ETHERNET_XBEE_ZNET25(21, "", Feature.V1, Feature.GATEWAY),
	LOGGER_XBEE_ZNET25(22, "", Feature.V1, Feature.LOGGER, Feature.VIA_GATEWAY),
	CONXEDGE_LOGGER(23, ""),
	/**
	 * The only gateway type without V1.
	 */
	GATEWAY_ETHERNET_XBEE_ZB(24, "", Feature.GATEWAY),
	LOGGER_XBEE_ZB(25, ""),
	LOGGER_ETHERNET_XPORT(26, ""),
	LOGGER_WLAN_MATCHPORT(27, ""),
	ROUTER_DIGI_XBEE_ZB(28, "");

	/**
	 * Private, so callers see features only through the boolean getters; reading a new feature
	 * needs a new getter.
	 */
	private enum Feature
	{
		V1,
		LOGGER,
		GATEWAY,
		VIA_GATEWAY,
		SLEEPER
	};

	private static final EnumIdMap<ProductType> idMap = EnumIdMap.newInstance(ProductType.class);

	private final int id;
	private final String description;
	private final Set<Feature> features;

	private ProductType(int id, String description, Feature... features)
	{
		this.id = id;
		this.description = description;
		// An empty varargs list yields an empty set, which is what makes isSupported false; the
		// unmodifiable wrapper keeps the set fixed after construction.
		EnumSet<Feature> fs = EnumSet.noneOf(Feature.class);
		fs.addAll(Arrays.asList(features));
		this.features = Collections.unmodifiableSet(fs);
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

	public boolean isSupported()
	{
		return !features.isEmpty();
	}

	public boolean isV1()
	{
		return features.contains(Feature.V1);
	}

	public boolean isLogger()
	{
		// No constant is tagged as both logger and gateway.
		return features.contains(Feature.LOGGER);
	}

	public boolean isGateway()
	{
		return features.contains(Feature.GATEWAY);
	}

	public boolean isViaGateway()
	{
		return features.contains(Feature.VIA_GATEWAY);
	}

	public boolean isSleeper()
	{
		return features.contains(Feature.SLEEPER);
	}

	@Override
	public String toString()
	{
		return description;
	}

	public static ProductType valueForId(int id)
	{
		return idMap.valueForId(id);
	}

	public static EnumIdMap<ProductType> getIdMap()
	{
		return idMap;
	}
}
