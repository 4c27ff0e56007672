package au.com.meltefen.tools.as1;

/**
 * No calibration brings the measured temperature close enough to the actual one.
 */
public class CalibrationException extends Exception {

	/**
	 * Fixed, so a serialized exception reads back while this class is unchanged.
	 */
	private static final long serialVersionUID = 1L;

}
