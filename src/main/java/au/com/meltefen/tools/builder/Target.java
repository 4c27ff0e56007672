package au.com.meltefen.tools.builder;

import java.io.File;

/** A compile target. */
public class Target {

    /** Project */
    private final Project project;

    /** Module */
    private final Module module;

    /** true for a debug build */
    private final boolean debug;

    /** true if the module source folder exists */
    private final boolean enabled;

    /** true if target is selected to build */
    private boolean selected;

    /**
     * Construct compile target.
     * @param project Project
     * @param module module
     * @param debug true for a debug build
     */
    public Target(Project project, Module module, boolean debug) {
        this.project = project;
        this.module = module;
        this.debug = debug;
        // Enabled is fixed at construction from whether the module source folder exists. A target
        // that is not enabled can never be selected.
        this.enabled = getSourceDir().isDirectory();
        // Frozen projects never use compile mode. Otherwise, compile mode preselects targets that
        // have already been attempted, while other modes preselect only release targets that are
        // compiled and whose image files exist.
        boolean compileMode = BuilderMain.isCompileMode() && !project.isProjectFrozen();
        setSelected(enabled && (compileMode 
                                ? isCompileAttempted()
                                : !debug && isCompiled() && isBuilt()));
    }

    /**
     * @return the project
     */
    public Project getProject() {
        return project;
    }

    /**
     * @return the module
     */
    public Module getModule() {
        return module;
    }

    /**
     * @return the debug
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return true if target is selected to build
     */
    public synchronized boolean isSelected() {
        return selected;
    }

    /**
     * Set the selected state.
     * @param selected the selected to set
     */
    public synchronized void setSelected(boolean selected) {
        if (!enabled && selected)
            throw new IllegalStateException("not enabled");
        this.selected = selected;
    }

    /**
     * @return the sourceDir
     */
    public File getSourceDir() {
        return new File(project.getProjectDir(), module.getDirName());
    }

    /**
     * @return the buildDir
     */
    public File getBuildDir() {
        // Modular modules get their own subfolder under the project's Build folder.
        return module.isModular()
                ? new File(project.getBuildDir(), module.getModularDirName())
                : project.getBuildDir();
    }

    /**
     * @return the compileDir
     */
    public File getCompileDir() {
        // For example, Build/Release/<module folder> or Build/Debug/<module folder>.
        return new File(getBuildDir(), 
                (debug ? "Debug" : "Release") + File.separator + module.getDirName());
    }

    /**
     * @return the image file or null if the module does not produce an image
     */
    public File getImageFile() {
        // Debug targets never produce image, upgrade or delta files.
        if (!debug) {
            switch (module) {
                case BOOT_LOADER:
                case APPLICATION:
                case INSTALLER:
                    return new File(getBuildDir(), project.getProjectCode() + ".hex");
                case TESTER:
                    return new File(getBuildDir(), project.getProjectCode() + " Tester.hex");
                default:
                    if (module.isModular())
                        return new File(getBuildDir(), project.getProjectCode() + ".hex");
                    break;
            }
        }
        return null;
    }

    /**
     * @return the image upgrade file or null if the module does not produce an upgrade image
     */
    public File getUpgradeFile() {
        if (!debug) {
            switch (module) {
                case BOOT_LOADER:
                case APPLICATION:
                case INSTALLER:
                    // The upgrade name includes the product version, for example
                    // "TT12-AB-1.2.dat".
                    return new File(getBuildDir(), project.getProjectCode() 
                            + "-" + project.getProductVersion() + ".dat");
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * @return the image delta file or null if the module does not produce one
     */
    public File getImageDeltaFile() {
        if (!debug) {
            switch (module) {
                case BOOT_LOADER:
                case APPLICATION:
                case INSTALLER:
                    return new File(getBuildDir(), project.getProjectCode() + ".sn");
                default:
                    if (module.isModular())
                        return new File(getBuildDir(), project.getProjectCode() + ".sn");
                    break;
            }
        }
        return null;
    }

    /**
     * @return true compile has been attempted
     */
    public boolean isCompileAttempted() {
        if (Compiler.getOutputFiles(getCompileDir()).length > 0)
            return true;
        return false;
    }

    /**
     * @return true if the compile produced a hex file
     */
    public boolean isCompiled() {
        if (Compiler.getOutputFile(getCompileDir(), "hex") != null)
            return true;
        return false;
    }

    /**
     * @return true if the image and upgrade files have been built
     */
    public boolean isBuilt() {
        File imageFile = getImageFile();
        File upgradeFile = getUpgradeFile();
        // Built only when the image exists and, for modules that have an upgrade file, that file
        // exists too.
        if (imageFile != null
                && imageFile.isFile()
                && (upgradeFile == null || upgradeFile.isFile()))
            return true;
        return false;
    }

    /** 
     * @return a brief representation of the target.
     */
    @Override
    public String toString() {
        return module + (debug ? " (debug)" : " (release)");
    }

}
