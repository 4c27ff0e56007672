package au.com.meltefen.tools.builder;

import au.com.meltefen.firmware.UpgradeDataBuilder;
import au.com.meltefen.model.SerialNumber;
import au.com.meltefen.util.IntelHexFile;
import au.com.meltefen.util.PICDeviceType;
import au.com.meltefen.util.StaticFactory;
import au.com.meltefen.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Builds the images of a PCH project: boot loader, application and installer in one product image,
 * its upgrade file and, when the tester is compiled, the tester image. The device type is that of
 * the release boot loader.
 */
public class PCHImageBuilder extends AbstractImageBuilder {

	public PCHImageBuilder(Project project) {
		super(project);
	}

	@Override
	protected Target getImageTarget(Module module) {
		// The module is ignored, so callers pass null; every image uses the boot loader's release
		// target.
		return project.getReleaseTarget(Module.BOOT_LOADER);
	}

	@Override
	public void buildProduct() throws BuildException, IOException {
		List<File> files = StaticFactory.newArrayList();
		for (Module m: new Module[] {Module.BOOT_LOADER, Module.APPLICATION, Module.INSTALLER}) {
			Target t = project.getReleaseTarget(m);
			// Modules that are missing or not compiled are skipped. The rest load in order: boot
			// loader, then application, then installer.
			if (t != null && t.isCompiled()) files.add(getCompiledHex(t));
		}
		Target t = getImageTarget(null);
		buildImage(getDeviceType(t), t.getImageFile(), files.toArray(new File[0]));
	}

	@Override
	public void buildUpgrade() throws BuildException, IOException {
		new UpgradeDataBuilder(project, getDeviceType(getImageTarget(null))).build();
	}

	@Override
	public void buildTester(SerialNumber serialNumber, Version hardwareVersion) throws BuildException, IOException {
		Target t = project.getReleaseTarget(Module.TESTER);
		if (!t.isCompiled()) return;
		PICDeviceType deviceType = getDeviceType(getImageTarget(null));
		IntelHexFile hexFile = loadHex(deviceType, getCompiledHex(t));
		// Only the serial number and hardware version are written, so the config areas keep the
		// compiled bytes. Reserved bits are not masked here, unlike in buildImage.
		putUnitBlock(getEeprom(hexFile, deviceType), serialNumber, hardwareVersion, null, null);
		hexFile.saveIntelHex(t.getImageFile());
	}

}
