package au.com.meltefen.tools;

import au.com.meltefen.util.Version;

/**
 * The version of the tools; keep in step with the version in pom.xml.
 */
public final class VersionInfo {

	public static final Version VERSION = new Version("1.0");

	public static final String VERSION_AND_BUILD = "1.0";

	private VersionInfo() {}

}
