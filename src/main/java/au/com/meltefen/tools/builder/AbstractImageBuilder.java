package au.com.meltefen.tools.builder;

import au.com.meltefen.model.SerialNumber;
import au.com.meltefen.util.IntelHexFile;
import au.com.meltefen.util.IntelHexRegion;
import au.com.meltefen.util.PICDeviceType;
import au.com.meltefen.util.StaticFactory;
import au.com.meltefen.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * What the PCH and PCM image builders share: the device type and images of a release target, and
 * the unit's block in EEPROM. The block is laid out as the AS1 tool reads a sensor: serial number at
 * 0x00, hardware version at 0x04, static config at 0x0C and initial config at 0x40.
 */
abstract class AbstractImageBuilder implements ImageBuilder {

	/**
	 * Offsets from the start of the EEPROM region; the serial number is at offset 0.
	 */
	private static final int HARDWARE_VER_OFFSET = 0x04;
	private static final int STATIC_CONFIG_OFFSET = 0x0C;
	private static final int INITIAL_CONFIG_OFFSET = 0x40;

	protected final Project project;

	/** The EEPROM of each built image, read once for all the deltas of a build. */
	private final Map<Target, IntelHexRegion> builtEeproms = StaticFactory.newHashMap();

	protected AbstractImageBuilder(Project project) {
		this.project = project;
	}

	/**
	 * @return the release target whose compile folder gives the device type and whose image file
	 *         holds the image of the module
	 */
	protected abstract Target getImageTarget(Module module);

	protected final PICDeviceType getDeviceType(Target target) throws IOException {
		return Compiler.getMetadata(target.getCompileDir()).picDeviceType;
	}

	protected final File getCompiledHex(Target target) {
		return Compiler.getOutputFile(target.getCompileDir(), "hex");
	}

	/**
	 * Loads the files in order into one hex file; later files keep what earlier files set.
	 */
	protected final IntelHexFile loadHex(PICDeviceType deviceType, File... files) throws BuildException, IOException {
		IntelHexFile hexFile = deviceType.newIntelHexFile();
		try {
			for (File f: files) hexFile.loadIntelHex(f);
		} catch (IntelHexFile.FileFormatException ex) {
			throw new BuildException(ex.getMessage());
		}
		return hexFile;
	}

	/**
	 * Loads the compiled files, masks the reserved bits and saves the image.
	 */
	protected final void buildImage(PICDeviceType deviceType, File imageFile, File... compiledFiles) throws BuildException, IOException {
		IntelHexFile hexFile = loadHex(deviceType, compiledFiles);
		// Masked after every file is loaded, so no later file can set reserved bits again.
		deviceType.maskReservedBitsForAsixUp(hexFile);
		hexFile.saveIntelHex(imageFile);
	}

	protected final IntelHexRegion getEeprom(IntelHexFile hexFile, PICDeviceType deviceType) throws BuildException {
		try {
			// An IllegalArgumentException here is reported as a device type without EEPROM.
			return hexFile.getRegion(IntelHexRegion.Type.EEPROM);
		} catch (IllegalArgumentException ex) {
			throw new BuildException("No EEPROM on device type " + deviceType);
		}
	}

	/**
	 * Writes the unit's block into the EEPROM; null configs are left out.
	 */
	protected final void putUnitBlock(IntelHexRegion eeprom, SerialNumber serialNumber, Version hardwareVersion,
			byte[] staticConfig, byte[] initialConfig) {
		// Offsets are added to the region's start address, not to address 0.
		int addr = eeprom.getAddress();
		eeprom.setData(addr, serialNumber.getBytes());
		// One byte per part, so a part above 255 keeps only its low 8 bits: 300 is written as 44.
		eeprom.setData(addr + HARDWARE_VER_OFFSET, (byte)hardwareVersion.getMajor(), (byte)hardwareVersion.getMinor(),
				(byte)hardwareVersion.getRevision(), (byte)hardwareVersion.getVariant());
		// With a null config, the bytes at that offset stay as the region already holds them.
		if (staticConfig != null) eeprom.setData(addr + STATIC_CONFIG_OFFSET, staticConfig);
		if (initialConfig != null) eeprom.setData(addr + INITIAL_CONFIG_OFFSET, initialConfig);
	}

	/**
	 * The bytes of the unit's block that differ from the built image (an unset byte reads as the
	 * region's blank), in address order, keyed EEPROM_DELTA_ADDR plus the EEPROM offset. The image is
	 * read at the first delta, after the images of the build are written.
	 */
	@Override
	public Map<Integer, Number> getImageDelta(SerialNumber serialNumber, Version hardwareVersion, byte[] staticConfig,
			byte[] initialConfig, Module module) throws BuildException, IOException {
		Target t = getImageTarget(module);
		// Cached per target, so each image file is read and parsed once for all units of a build.
		IntelHexRegion built = builtEeproms.get(t);
		if (built == null) {
			PICDeviceType deviceType = getDeviceType(t);
			built = getEeprom(loadHex(deviceType, t.getImageFile()), deviceType);
			builtEeproms.put(t, built);
		}
		byte[] image = built.getData();
		// The unit block goes into a new region of the same shape, not into the cached one.
		IntelHexRegion eeprom = new IntelHexRegion(IntelHexRegion.Type.EEPROM, built.getAddress(), image.length,
				built.getEraseSize(), built.getBlank());
		// The built bytes are copied in first, so only bytes that the unit block changes differ
		// below.
		eeprom.setData(built.getAddress(), image);
		putUnitBlock(eeprom, serialNumber, hardwareVersion, staticConfig, initialConfig);
		byte[] unit = eeprom.getData();
		Map<Integer, Number> delta = StaticFactory.newTreeMap();
		// A change at offset 4 is keyed EEPROM_DELTA_ADDR + 4, and the TreeMap keeps keys in
		// address order. Values are signed bytes, so 0xFF is stored as -1.
		for (int i = 0; i < unit.length; i++) if (unit[i] != image[i]) delta.put(EEPROM_DELTA_ADDR + i, unit[i]);
		return delta;
	}

}
