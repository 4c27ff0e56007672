/*
 * Describes each supported PIC device by two sizes, the debug kernel block and the
 * pseudo-configuration block, passed to the private constructor, and by a newIntelHexFile override
 * that builds a fresh IntelHexFile with that device's regions. Every constant whose
 * configFlashSize is 8 also overrides maskReservedBitsForAsixUp; the others inherit the empty
 * default. The override reads the last 8 bytes of the PROGRAM region, forces some bits, and writes
 * the bytes back. The hex file passed in must therefore have a PROGRAM region covering those
 * addresses, such as one built by the same constant's newIntelHexFile, or getData throws
 * IllegalArgumentException.
 */
package au.com.meltefen.util;

/**
 * <code>PICDeviceType</code> is an enumeration of the PIC devices that are
 * supported by this application.
 *
 * The constants in this enumeration each define a particular characteristic of
 * a device. These include:
 * <ul>
 * <li>The size of the debug kernel code block.</li>
 * <li>The number of pseudo-configuration bytes stored at the end of the flash
 * memory block.</li>
 * </ul>
 * These will vary with each device type.
 */
@SuppressWarnings("javadoc")
public enum PICDeviceType {

	 /**
	  * No debug kernel and no pseudo-configuration block. The 0x3fff blanks are above 255, so
	  * IntelHexRegion keeps them unchanged. Unset even offsets then read 0xff and odd offsets read
	  * 0x3f.
	  */
	 PIC16F690(0, 0) {
		public IntelHexFile newIntelHexFile() {
			IntelHexFile hexFile = new IntelHexFile();
			// Erase size equals length, so the whole 8192-byte program area is a single erase
			// block and passes the multiple-of-eraseSize checks.
			hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.PROGRAM, 0x0000, 8192, 8192, (short) 0x3fff));
			// Blank 0x007f is at most 255, so the constructor widens it to 0x7f7f, and both bytes
			// of each pair read 0x7f when unset.
			hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.IDLOC, 0x4000, 8, 2, (short) 0x007f));
			// Covers 0x400e and 0x400f, ending just below 0x4010.
			hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.CONFIG, 0x400e, 2, 2, (short) 0x3fff));
			// The EEPROM region sits at 0x4200, the byte address of mid-range word 0x2100, with a
			// one-byte blank.
			hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.EEPROM, 0x4200, 256, 1, (short) 0x00ff));
			return hexFile;
		}
	},

	 /**
	  * Debug kernel block of 0x0280, that is 640 bytes. Every 0xff blank widens to 0xffff, so any
	  * unset byte in these regions reads 0xff.
	  */
	 PIC18F2525(0x0280, 0) {
		public IntelHexFile newIntelHexFile() {
			IntelHexFile hexFile = new IntelHexFile();
			// 49152 bytes is 768 erase blocks of 64.
			hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.PROGRAM, 0x000000, 49152, 64, (short) 0xff));
			hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.IDLOC, 0x200000, 8, 8, (short) 0xff));
			hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.CONFIG, 0x300000, 14, 1, (short) 0xff));
			// Ends at 0x400000, well under MAX_LENGTH of 16777216.
			hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.DEVID, 0x3ffffe, 2, 1, (short) 0xff));
			// 0xf00000 + 1024 = 0xf00400, which stays within MAX_LENGTH (0x1000000), so the
			// constructor accepts it.
			hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.EEPROM, 0xf00000, 1024, 1, (short) 0xff));
			return hexFile;
		}
	},

	 /**
	  * Same layout as PIC18F2525 except for a 65536-byte PROGRAM region.
	  */
	 PIC18F2620(0x0280, 0) {
			public IntelHexFile newIntelHexFile() {
				IntelHexFile hexFile = new IntelHexFile();
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.PROGRAM, 0x000000, 65536, 64, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.IDLOC, 0x200000, 8, 8, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.CONFIG, 0x300000, 14, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.DEVID, 0x3ffffe, 2, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.EEPROM, 0xf00000, 1024, 1, (short) 0xff));
				return hexFile;
			}
	},

	 /**
	  * Same sizes and regions as PIC18F2525.
	  */
	 PIC18F4525(0x0280, 0) {
			public IntelHexFile newIntelHexFile() {
				IntelHexFile hexFile = new IntelHexFile();
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.PROGRAM, 0x000000, 49152, 64, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.IDLOC, 0x200000, 8, 8, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.CONFIG, 0x300000, 14, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.DEVID, 0x3ffffe, 2, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.EEPROM, 0xf00000, 1024, 1, (short) 0xff));
				return hexFile;
			}
	},

	 /**
	  * Same sizes and regions as PIC18F2620.
	  */
	 PIC18F4620(0x0280, 0) {
			public IntelHexFile newIntelHexFile() {
				IntelHexFile hexFile = new IntelHexFile();
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.PROGRAM, 0x000000, 65536, 64, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.IDLOC, 0x200000, 8, 8, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.CONFIG, 0x300000, 14, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.DEVID, 0x3ffffe, 2, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.EEPROM, 0xf00000, 1024, 1, (short) 0xff));
				return hexFile;
			}
	},

	 /**
	  * No debug kernel, and an 8-byte pseudo-configuration block stored at the end of PROGRAM.
	  * There are no IDLOC or EEPROM regions. PROGRAM erases in 1024-byte blocks.
	  */
	 PIC18F66J11(0, 8) {
			public IntelHexFile newIntelHexFile() {
				IntelHexFile hexFile = new IntelHexFile();
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.PROGRAM, 0x000000, 65536, 1024, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.CONFIG, 0x300000, 6, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.DEVID, 0x3ffffe, 2, 1, (short) 0xff));
				return hexFile;
			}

			@Override
			public void  maskReservedBitsForAsixUp(IntelHexFile hexFile) {
				// 0xfff8 = 65536 - 8, the last 8 bytes of PROGRAM, matching configFlashSize. Unset
				// bytes come back as the 0xff blank.
				byte[] config = hexFile.getRegion(IntelHexRegion.Type.PROGRAM).getData(0xfff8, new byte[8]);
				// Sets the high nibble and clears bit 3. For example, 0x00 becomes 0xf0 and 0xff
				// becomes 0xf7. The cast is needed because the bit operations yield an int.
				config[1] = (byte) ((config[1] | 0xf0) & 0xf7);
				// Only the odd bytes 1, 3, 5 and 7 are changed. The even bytes go back as read.
				config[3] |= 0xf0;
				config[5] |= 0xf0;
				config[7] |= 0xf0;
				// Writing back marks all 8 bytes as set, so they count in getValidDataRanges even
				// if they were blank before.
				hexFile.getRegion(IntelHexRegion.Type.PROGRAM).setData(0xfff8, config);
			}
	},

	 /**
	  * 98304 bytes is 96 erase blocks of 1024. The masked block starts at 0x17ff8 = 98304 - 8.
	  */
	 PIC18F66J16(0, 8) {
			@Override
			public IntelHexFile newIntelHexFile() {
				IntelHexFile hexFile = new IntelHexFile();
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.PROGRAM, 0x000000, 98304, 1024, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.CONFIG, 0x300000, 6, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.DEVID, 0x3ffffe, 2, 1, (short) 0xff));
				return hexFile;
			}

			@Override
			public void  maskReservedBitsForAsixUp(IntelHexFile hexFile) {
				byte[] config = hexFile.getRegion(IntelHexRegion.Type.PROGRAM).getData(0x17ff8, new byte[8]);
				config[1] = (byte) ((config[1] | 0xf0) & 0xf7);
				config[3] |= 0xf0;
				config[5] |= 0xf0;
				config[7] |= 0xf0;
				hexFile.getRegion(IntelHexRegion.Type.PROGRAM).setData(0x17ff8, config);
			}
	},

	 /**
	  * 131072 bytes of PROGRAM. The masked block starts at 0x1fff8 = 131072 - 8.
	  */
	 PIC18F67J11(0, 8) {
			public IntelHexFile newIntelHexFile() {
				IntelHexFile hexFile = new IntelHexFile();
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.PROGRAM, 0x000000, 131072, 1024, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.CONFIG, 0x300000, 6, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.DEVID, 0x3ffffe, 2, 1, (short) 0xff));
				return hexFile;
			}

			@Override
			public void  maskReservedBitsForAsixUp(IntelHexFile hexFile) {
				byte[] config = hexFile.getRegion(IntelHexRegion.Type.PROGRAM).getData(0x1fff8, new byte[8]);
				config[1] = (byte) ((config[1] | 0xf0) & 0xf7);
				config[3] |= 0xf0;
				config[5] |= 0xf0;
				config[7] |= 0xf0;
				hexFile.getRegion(IntelHexRegion.Type.PROGRAM).setData(0x1fff8, config);
			}
	},

	 /**
	  * Same regions and masking as PIC18F66J11.
	  */
	 PIC18F86J11(0, 8) {
			@Override
			public IntelHexFile newIntelHexFile() {
				IntelHexFile hexFile = new IntelHexFile();
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.PROGRAM, 0x000000, 65536, 1024, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.CONFIG, 0x300000, 6, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.DEVID, 0x3ffffe, 2, 1, (short) 0xff));
				return hexFile;
			}

			@Override
			public void  maskReservedBitsForAsixUp(IntelHexFile hexFile) {
				byte[] config = hexFile.getRegion(IntelHexRegion.Type.PROGRAM).getData(0xfff8, new byte[8]);
				config[1] = (byte) ((config[1] | 0xf0) & 0xf7);
				config[3] |= 0xf0;
				config[5] |= 0xf0;
				config[7] |= 0xf0;
				hexFile.getRegion(IntelHexRegion.Type.PROGRAM).setData(0xfff8, config);
			}
	},

	 /**
	  * Same regions and masking as PIC18F66J16.
	  */
	 PIC18F86J16(0, 8) {
			@Override
			public IntelHexFile newIntelHexFile() {
				IntelHexFile hexFile = new IntelHexFile();
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.PROGRAM, 0x000000, 98304, 1024, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.CONFIG, 0x300000, 6, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.DEVID, 0x3ffffe, 2, 1, (short) 0xff));
				return hexFile;
			}

			@Override
			public void  maskReservedBitsForAsixUp(IntelHexFile hexFile) {
				byte[] config = hexFile.getRegion(IntelHexRegion.Type.PROGRAM).getData(0x17ff8, new byte[8]);
				config[1] = (byte) ((config[1] | 0xf0) & 0xf7);
				config[3] |= 0xf0;
				config[5] |= 0xf0;
				config[7] |= 0xf0;
				hexFile.getRegion(IntelHexRegion.Type.PROGRAM).setData(0x17ff8, config);
			}
	},

	 /**
	  * Same regions and masking as PIC18F67J11.
	  */
	 PIC18F87J11(0, 8) {
			public IntelHexFile newIntelHexFile() {
				IntelHexFile hexFile = new IntelHexFile();
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.PROGRAM, 0x000000, 131072, 1024, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.CONFIG, 0x300000, 6, 1, (short) 0xff));
				hexFile.addRegion(new IntelHexRegion(IntelHexRegion.Type.DEVID, 0x3ffffe, 2, 1, (short) 0xff));
				return hexFile;
			}

			@Override
			public void  maskReservedBitsForAsixUp(IntelHexFile hexFile) {
				byte[] config = hexFile.getRegion(IntelHexRegion.Type.PROGRAM).getData(0x1fff8, new byte[8]);
				config[1] = (byte) ((config[1] | 0xf0) & 0xf7);
				config[3] |= 0xf0;
				config[5] |= 0xf0;
				config[7] |= 0xf0;
				hexFile.getRegion(IntelHexRegion.Type.PROGRAM).setData(0x1fff8, config);
			}
	};

	/**
	 * Stores the two per-device sizes, both in bytes. They are fixed for the life of the constant.
	 */
	private PICDeviceType(int debugKernelSize, int configFlashSize) {
		this.debugKernelSize = debugKernelSize;
		this.configFlashSize = configFlashSize;
	}

	/**
	 * Instantiates a new IntelHexFile instance and adds all memory regions
	 * appropriate to this particular device.
	 *
	 * @return A new IntelHexFile instance with correctly configured regions.
	 */
	public abstract IntelHexFile newIntelHexFile();

	/**
	 * Gets the size in bytes of the debug kernel block.
	 *
	 * @return The size of the debug kernel block.
	 */
	public final int getDebugKernelSize() {
		return debugKernelSize;
	}

	/**
	 * Gets the size in bytes of the pseudo-configuration block within memory.
	 *
	 * @return The size of the pseudo-configuration block within memory.
	 */
	public final int getConfigFlashSize() {
		return configFlashSize;
	}

	/**
	 * Modifies config fuses/bits in hexFile that need to be set to 1 by the Asix
	 * device, but are reserved 0 required by Microchip
	 */
	public void  maskReservedBitsForAsixUp(IntelHexFile hexFile) {
		// default: do nothing
	}

	/**
	 * Zero for every constant except the PIC18F25xx and PIC18F46xx parts.
	 */
	private final int debugKernelSize;
	/**
	 * Either 0 or 8. It is 8 exactly for the constants that override maskReservedBitsForAsixUp.
	 */
	private final int configFlashSize;
}
