package au.com.meltefen.tools.builder;

import java.util.List;

/**
 * A type of image configuration parameter, implemented by each builder's ConfigParamType enum.
 */
public interface ParamType {

	/** @return true if every configuration line must give this parameter */
	boolean isRequired();

	/** @return the classes of the parameter's values, in order; empty for a flag */
	List<Class<?>> getValueClasses();

}
