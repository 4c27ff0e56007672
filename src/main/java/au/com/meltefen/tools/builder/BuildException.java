/*
 * Checked exception for a failed build, made from a message or a cause.
 */
package au.com.meltefen.tools.builder;

/**
 * A build failed.
 */
public class BuildException extends Exception {

	private static final long serialVersionUID = 1L;

	public BuildException(String message) {
		super(message);
	}

	public BuildException(Throwable cause) {
		super(cause);
	}

}
