/*
 * Lists the buildable modules, each with a display name, a directory name, a main source name and
 * an optional modular directory name. Several modules share a directory or main name, and toString
 * gives the display name.
 */
package au.com.meltefen.tools.builder;

public enum Module {

	BOOT_LOADER		("Boot Loader",			"BootLoader",	"BootLoader",	null),
	APPLICATION		("Application",			"Application",	"Main",			null),
	INSTALLER		("Installer",			"Installer",	"Main",			null),
	TESTER			("Tester",				"Tester",		"Main",			null),
	RTD_PT100		("RTD Pt100",			"Application",	"Main",			"RTD Pt100");

	private final String description;
	private final String dirName;
	private final String mainName;
	private final String modularDirName;

	Module(String description, String dirName, String mainName, String modularDirName) {
		this.description = description;
		this.dirName = dirName;
		this.mainName = mainName;
		this.modularDirName = modularDirName;
	}

	public String getDescription() {
		return description;
	}

	public String getDirName() {
		return dirName;
	}

	public String getMainName() {
		return mainName;
	}

	/**
	 * True only when a modular directory name is set; among these constants, only RTD_PT100 has
	 * one.
	 */
	public boolean isModular() {
		if (modularDirName != null) return true;
		return false;
	}
	
	public String getModularDirName() {
		return modularDirName;
	}
	
	@Override
	public String toString() {
		return description;
	}

}
