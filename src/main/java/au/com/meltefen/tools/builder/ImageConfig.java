/*
 * Holds one parsed entry of an image configuration file: a serial number, parameters keyed by an
 * enum type, the source line and a repeat count. Values are stored untyped, and the typed getters
 * cast for the caller.
 */
package au.com.meltefen.tools.builder;

import au.com.meltefen.model.SerialNumber;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageConfig<PT extends Enum<PT> & ParamType> {
	
	private final SerialNumber serialNumber;
	private final Map<PT, Object> parameters;

	private final int lineNumber;
	private final int count;

	public ImageConfig(SerialNumber serialNumber, Map<PT, Object> parameters, int lineNumber, int count) {
		this.serialNumber = serialNumber;
		// The map is kept by reference; the loader hands the same map to every serial number
		// expanded from one line.
		this.parameters = parameters;
		this.lineNumber = lineNumber;
		this.count = count;
	}

	public SerialNumber getSerialNumber() {
		return serialNumber;
	}
	
	public Map<PT, Object> getParameters() {
		return parameters;
	}

	public Set<PT> getParamTypes() {
		// EnumSet.copyOf throws on an empty collection, so an entry with no parameters has the
		// empty set.
		return parameters.isEmpty() ? Collections.<PT>emptySet() : EnumSet.copyOf(parameters.keySet());
	}

	/**
	 * The caller chooses T; a mismatch fails with ClassCastException where the result is assigned,
	 * not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getParamValue(PT param) {
		return (T)parameters.get(param);
	}

	@SuppressWarnings("unchecked")
	public List<Object> getParamListValue(PT param) {
		return (List<Object>)parameters.get(param);
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (PT type : getParamTypes()) {
			sb.append(type);
			if (type.getValueClasses().size() > 0) {
				sb.append(" = ").append(parameters.get(type));
			}
			sb.append("\n");
		}
		// Lists print in braces, matching the file syntax.
		return sb.toString().replace('[', '{').replace(']', '}');
	}

}
