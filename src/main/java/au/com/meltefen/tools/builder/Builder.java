/*
 * Runs a firmware build for one project as a fixed sequence: load image configurations from a text
 * file, clean output directories, compile the selected targets when compile mode is on, build
 * binary images and configuration delta files, then write the serial number list. Subclasses
 * supply the parameter enum, how the configuration file is parsed, and the static and initial
 * configuration bytes for each image. build() must start each run, because it sets the progress
 * listener and imageConfigs that every later private step reads. numMarkers is reset and then
 * accumulated during compilation. IOExceptions are wrapped in BuildException, while cancellation
 * passes through as InterruptedException.
 */
package au.com.meltefen.tools.builder;

import au.com.meltefen.model.SerialNumber;
import au.com.meltefen.util.DataUtil;
import au.com.meltefen.util.FileUtil;
import au.com.meltefen.util.StaticFactory;
import au.com.meltefen.util.swing.ProgressListener;
import au.com.meltefen.util.swing.ProgressUpdate;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a project: loads the image configurations, cleans and compiles the firmware,
 * builds the images and writes the configuration deltas and the serial number list.
 */
public abstract class Builder<PT extends Enum<PT> & ParamType> {

	private static final Logger log = LoggerFactory.getLogger(Builder.class);

	private static final Pattern MARKER_PATTERN = Pattern.compile(".*\\b([tT][oO][dD][oO]|[xX]{3})\\b.*");

	private final Project project;
	private final boolean compileMode;
	private final BuildOptions buildOptions;
	private final List<Target> targets;
	private final PT moduleParam;
	private final PT hardwareVerParam;
	private final SerialNumber testerSerialNumber;

	/**
	 * Count of marker lines found in release listing files during the last compile step; stays
	 * zero when nothing is compiled.
	 */
	private int numMarkers;
	/**
	 * Null until build() loads it; image building, tester lookup and the serial list all read it.
	 */
	private List<ImageConfig<PT>> imageConfigs;
	/**
	 * Assigned by build() before any step runs, since every private step reports progress through
	 * it.
	 */
	private ProgressListener listener;

	protected Builder(Project project, BuildOptions buildOptions, List<Target> targets, Class<PT> paramTypeClass) throws IOException {
		this.project = project;
		// Compiling needs both the global compile flag and an unfrozen project; otherwise a build
		// only regenerates deltas from existing outputs.
		this.compileMode = BuilderMain.isCompileMode() && !project.isProjectFrozen();
		this.buildOptions = buildOptions;
		this.targets = targets;
		// MODULE is optional: with no such constant (matched ignoring case), moduleParam is null
		// and the builder is non-modular.
		this.moduleParam = getParamType(paramTypeClass, "MODULE");
		this.hardwareVerParam = getParamType(paramTypeClass, "HARDWARE_VER");
		// Its configuration supplies the hardware version for the tester image and is left out of
		// every delta file.
		this.testerSerialNumber = new SerialNumber(project.getProductType(), 999999);

		// Required because every delta and the tester image take the hardware version value.
		if (hardwareVerParam == null) throw new RuntimeException("HARDWARE_VER parameter missing");
		// Every target's module must agree with the enum's modularity, e.g. a modular module
		// paired with an enum lacking MODULE is rejected.
		for (Target t: targets) if (t.getModule().isModular() != isModular()) {
			throw new IllegalArgumentException("targets=" + targets + ", moduleParam=" + moduleParam);
		}
	}

	protected abstract List<ImageConfig<PT>> loadImageConfigs(File configFile) throws IOException;
	protected abstract byte[] getStaticConfig(ImageConfig<PT> ic) throws BuildException;
	/**
	 * A null return means no initial configuration is passed to getImageDelta.
	 */
	protected byte[] getInitialConfig(ImageConfig<PT> ic) throws BuildException {return null;}

	public final Project getProject() {return project;}
	public final boolean isModular() {return moduleParam != null;}

	public final List<Target> getTargets() {return targets;}
	public final Target getTarget(Module module, boolean debug) {
		// Returns the first target with this module and debug flag, or null when none matches.
		for (Target t: targets) if ((t.getModule() == module) && (t.isDebug() == debug)) return t;
		return null;
	}

	public final Set<Module> getModules() {
		// The EnumSet keeps Module declaration order and collapses duplicate modules.
		Set<Module> modules = EnumSet.noneOf(Module.class);
		for (Target t: targets) modules.add(t.getModule());
		return modules;
	}

	public final void build(ProgressListener listener) throws BuildException, InterruptedException {
		try {
			log.info("Building project: " + project);
			log.debug("Project config: " + project.toDetailString());
			this.listener = listener;
			loadImageConfigs();
			// The order is required: buildImages checks the compiled or built state that the
			// earlier steps produce.
			clean();
			compileFirmware();
			buildImages();
			buildSerialNumberList();
			log.info("Build successful");
		} catch (BuildException ex) {
			log.info("Build failed: " + ex.getMessage());
			throw ex;
		} catch (IOException ex) {
			log.info("Build failed: " + ex.getMessage());
			// Callers only ever see BuildException or InterruptedException.
			throw new BuildException(ex);
		} catch (InterruptedException ex) {
			log.info("Build cancelled");
			throw ex;
		}
	}
	public final int getNumMarkers() {return numMarkers;}

	private void loadImageConfigs() throws IOException {
		listener.update(new ProgressUpdate("Loading images configuration"));
		// Looked up relative to the working directory first, e.g. project code "ABC" gives "ABC
		// Images.txt", then under the same name in the project directory.
		File f = new File(project.getProjectCode() + " Images.txt");
		if (!f.isFile()) {
			log.warn("Images file not found, using template instead: " + f);
			f = new File(project.getProjectDir(), f.getName());
			if (!f.isFile()) throw new IOException("Images template file not found: " + f);
		}
		imageConfigs = loadImageConfigs(f);
	}

	private void clean() throws BuildException {
		listener.update(new ProgressUpdate("Cleaning project"));
		Set<File> retain = StaticFactory.newHashSet();
		boolean result = true;

		boolean compile = false;
		// Compile-style cleaning happens only when at least one target is selected; otherwise the
		// non-compile branch runs even in compile mode.
		if (compileMode) for (Target t: targets) compile |= t.isSelected();
		if (compile) {
			//Compile mode. Create compile directories and clean build output.
			for (Target t: targets) if (t.isEnabled()) {
				File dir = t.getCompileDir();
				// Compile directories of enabled targets are created and retained so the clean
				// below does not remove them.
				result &= FileUtil.mkdirs(dir);
				retain.add(dir);
			}
			// A non-modular project shares one build directory, which is cleaned once; modular
			// projects clean each selected target's own directory.
			if (!isModular()) result &= FileUtil.clean(project.getBuildDir(), true, retain);
			else {
				for (Target t: targets) if (t.isSelected()) result &= FileUtil.clean(t.getBuildDir(), true, retain);
			}
		} else {
			//Non compile mode. Clean build output, keeping compiled output and images.
			for (Target t: targets) {
				// Outputs of all targets, selected or not, are kept so that images stay available
				// for later delta generation.
				retain.add(t.getCompileDir());
				retain.add(t.getImageFile());
				retain.add(t.getUpgradeFile());
			}
			for (Target t: targets) if (t.isSelected()) result &= FileUtil.clean(t.getBuildDir(), false, retain);
		}
		//Delete compiler output from the source directories.
		for (Target t: targets) result &= FileUtil.delete(Compiler.getOutputFiles(t.getSourceDir()));
		// Every step uses &=, so all steps still run after a failure and a single exception is
		// thrown at the end.
		if (!result) throw new BuildException("Failed to clean project: " + project);
	}

	private void compileFirmware() throws BuildException, IOException, InterruptedException {
		// Reset so the count reflects only this build.
		numMarkers = 0;
		if (compileMode) {
			for (Target t: targets) if (t.isSelected()) compileFirmware(t);
		}
	}

	private void compileFirmware(Target target) throws BuildException, IOException, InterruptedException {
		listener.update(new ProgressUpdate("Compiling " + target));
		Compiler c = new Compiler(target.getSourceDir(), target.getCompileDir(), project.getCompilerVersion(), buildOptions.getCompilerType());
		c.setIncludePath(project.getLibraryDir());
		// Passes the module, debug flag and the four version parts to the firmware source as
		// preprocessor defines.
		c.setDefine("MODULE_" + target.getModule().name(), "1");
		c.setDefine("DEBUG_MODE", target.isDebug()? "1": "0");
		c.setDefine("VERSION_MAJ", Integer.toString(project.getProductVersion().getMajor()));
		c.setDefine("VERSION_MIN", Integer.toString(project.getProductVersion().getMinor()));
		c.setDefine("VERSION_REV", Integer.toString(project.getProductVersion().getRevision()));
		c.setDefine("VERSION_VAR", Integer.toString(project.getProductVersion().getVariant()));
		Compiler.Result result = c.compile(target.getModule().getMainName() + ".c");
		if (result.numErrors != 0) throw new BuildException("Compile error(s): " + result.numErrors);
		// Markers are counted only in release targets' .lst listings; debug builds are skipped.
		if (!target.isDebug()) numMarkers += FileUtil.searchTextFile(Compiler.getOutputFile(target.getCompileDir(), "lst"), MARKER_PATTERN).size();
	}

	private void buildImages() throws BuildException, IOException {
		listener.update(new ProgressUpdate("Building images"));
		//Validate targets.
		for (Target t: targets) if (t.isSelected()) {
			// In compile mode selected targets must have compiled now; otherwise they must already
			// be built from an earlier run.
			if (compileMode? !t.isCompiled(): !t.isBuilt()) throw new BuildException("Module not built: " + t.getModule());
		}
		switch (buildOptions.getCompilerType()) {
			case PCH: buildPCHImages(); break;
			case PCM: buildPCMImages(); break;
			default: throw new UnsupportedOperationException("compilerType=" + buildOptions.getCompilerType());
		}
	}

	private void buildPCHImages() throws BuildException, IOException {
		ImageBuilder ib = new PCHImageBuilder(project);
		//Generate binary images.
		if (compileMode) {
			ib.buildProduct();
			ib.buildUpgrade();
			// A tester image is built only when a release tester target exists and a tester
			// configuration is found; a missing configuration just logs a warning.
			if (getTarget(Module.TESTER, false) != null) {
				ImageConfig<PT> testerCfg = getConfig(testerSerialNumber);
				if (testerCfg != null) ib.buildTester(testerSerialNumber, testerCfg.getParamValue(hardwareVerParam));
				else log.warn("Image configuration for tester not found");
			}
		}
		//Generate configuration deltas.
		Target t = project.getReleaseTarget(Module.BOOT_LOADER);
		// PCH writes one delta file for all configurations, to the release boot loader target, and
		// only when that target is built.
		if (t.isBuilt()) {
			StringBuilder sb = new StringBuilder();
			for (ImageConfig<PT> cfg: imageConfigs) {
				// Each delta line ends with CRLF.
				if (!cfg.getSerialNumber().equals(testerSerialNumber)) sb.append(createImageDelta(ib, cfg, null)).append("\r\n");
			}
			FileUtil.writeTextFile(t.getImageDeltaFile(), sb.toString());
		}
	}

	private void buildPCMImages() throws BuildException, IOException {
		ImageBuilder ib = new PCMImageBuilder(project);
		//Generate binary images.
		if (compileMode) ib.buildProduct();
		//Generate deltas.
		for (Target t: targets) if (!t.isDebug() && t.isBuilt()) {
			StringBuilder sb = new StringBuilder();
			for (ImageConfig<PT> cfg: imageConfigs) {
				if (!cfg.getSerialNumber().equals(testerSerialNumber)) {
					if (cfg.getParamValue(moduleParam) == t.getModule()) sb.append(createImageDelta(ib, cfg, t.getModule())).append("\r\n");
				}
			}
			FileUtil.writeTextFile(t.getImageDeltaFile(), sb.toString());
		}
	}

	private String createImageDelta(ImageBuilder imageBuilder, ImageConfig<PT> config, Module module) throws BuildException, IOException {
		StringBuilder sb = new StringBuilder();
		// Each line starts with the first eight characters of the serial number followed by a
		// colon.
		sb.append(config.getSerialNumber().toString().substring(0, 8) + ":");
		Map<Integer, Number> delta = imageBuilder.getImageDelta(
				config.getSerialNumber(), config.getParamValue(hardwareVerParam), getStaticConfig(config), getInitialConfig(config), module
		);
		// blockAddr is the next address that continues the current group; -1 marks that no group
		// has started, so the first group gets a space and later ones a comma.
		int blockAddr = -1;
		int size = -1;
		for (Map.Entry<Integer, Number> me: delta.entrySet()) {
			int addr = me.getKey();
			if (blockAddr != addr) {
				sb.append(blockAddr == -1? " ": ", ");
				blockAddr = addr;
				//Addresses in the EEPROM_DELTA_ADDR range are written with an "E." prefix.
				if ((addr & ~0xffffff) == ImageBuilder.EEPROM_DELTA_ADDR) {
					sb.append("E." + DataUtil.toHexString(addr & 0xffffff, 2));
					// EEPROM entries are always written as one byte.
					size = 1;
				} else {
					sb.append(DataUtil.toHexString(addr & 0xffffff, 3));
					// Short values take two bytes, other values one.
					size = (me.getValue() instanceof Short)? 2: 1;
				}
			}
			sb.append(" ");
			// Moves the low size bytes to the top, e.g. size 2 and 0x1234 give 0x12340000; the
			// loop then emits 0x12 and then 0x34.
			int value = me.getValue().intValue() << 8 * (4 - size);
			for (int i = 0; i < size; i++) {
				sb.append(DataUtil.toHexString(value >> 24));
				value <<= 8;
			}
			// Keys 0x10, 0x11 and 0x20 therefore give one group for the first two and a new
			// comma-separated group for the third.
			blockAddr++;
		}
		String comment = config.toString().replaceAll("\\n", ", ");
		// Drops the last two characters, which removes the trailing ", " only if the configuration
		// text ends with a newline.
		comment = comment.substring(0, comment.length() - 2);
		sb.append("; " + comment);
		return sb.toString();
	}

	private void buildSerialNumberList() throws IOException {
		StringBuilder sb = new StringBuilder();
		// The tester configuration is included here; lines end with LF, unlike the CRLF delta
		// files.
		for (ImageConfig<PT> cfg: imageConfigs) sb.append(cfg.getSerialNumber() + "\n");
		FileUtil.writeTextFile(project.getSerialNumbersFile(), sb.toString());
	}

	private PT getParamType(Class<PT> paramTypeClass, String name) {
		for (PT pt: paramTypeClass.getEnumConstants()) {
			// Case-insensitive; the first matching constant wins, and null is returned when none
			// matches.
			if (pt.name().equalsIgnoreCase(name)) return pt;
		}
		return null;
	}

	private ImageConfig<PT> getConfig(SerialNumber sn) {
		// Returns the first configuration with an equal serial number, or null.
		for (ImageConfig<PT> cfg: imageConfigs) if (cfg.getSerialNumber().equals(sn)) return cfg;
		return null;
	}

}
