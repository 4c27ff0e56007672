/*
 * Declares the build steps for product, upgrade and tester images. It also declares getImageDelta,
 * which returns a map from Integer keys to Number values for one serial number, hardware version,
 * pair of configuration byte arrays and Module.
 */
package au.com.meltefen.tools.builder;

import au.com.meltefen.model.SerialNumber;
import au.com.meltefen.util.Version;

import java.io.IOException;
import java.util.Map;

public interface ImageBuilder {

	public static final int EEPROM_DELTA_ADDR = 16*1024*1024;

	void buildProduct() throws BuildException, IOException;
	void buildUpgrade() throws BuildException, IOException;
	void buildTester(SerialNumber serialNumber, Version hardwareVersion) throws BuildException, IOException;
	Map<Integer,Number> getImageDelta(SerialNumber serialNumber, Version hardwareVersion, byte[] staticConfig, byte[] initialConfig, Module module) throws BuildException, IOException;

}
