package au.com.meltefen.tools.builder;

import au.com.meltefen.model.ProductType;
import au.com.meltefen.util.FileUtil;
import au.com.meltefen.util.Version;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/** The components of a TempTrack product. */
public class Project {

    /** Project folder */
    private final File projectDir;
    
    /** Project code */
    private final String projectCode;
    
    /** Project name */
    private final String projectName;
    
    /** Indicates if the project is frozen. */
    private final boolean projectFrozen;
    
    /** Product type */
    private final ProductType productType;
    
    /** Product version */
    private final Version productVersion;
    
    /** Compatible hardware versions */
    private final List<Version> compatibleHardwareVers;
    
    /** Compatible boot loader versions */
    private final List<Version> compatibleBootLoaderVers;
    
    /** Library folder */
    private final File libraryDir;

    /** Builder */
    private final Builder<?> builder;
    
    /** Compiler version */
    private final String compilerVersion;
    
    /**
     * Reads every setting from the project file, then validates the result. A missing key gives a
     * NullPointerException from trim(), a non-numeric product.type gives a NumberFormatException,
     * and an unknown builder class name gives a ClassNotFoundException. Only these failures happen
     * before the validation below.
     */
    @SuppressWarnings("unchecked")
    public Project(File projectDir, String projectCode, Properties config) throws IOException, ClassNotFoundException {
        this.projectDir = projectDir;
        this.projectCode = projectCode;
        this.projectName = config.getProperty("project.name").trim();
        this.projectFrozen = Boolean.parseBoolean(config.getProperty("project.frozen").trim());
        this.productType = ProductType.valueForId(Integer.parseInt(config.getProperty("product.type").trim()));
        this.productVersion = new Version(config.getProperty("product.version").trim());
        this.compatibleHardwareVers = Collections.unmodifiableList(Version.listOf(config.getProperty("compatible.hardware").trim()));
        this.compatibleBootLoaderVers = Collections.unmodifiableList(Version.listOf(config.getProperty("compatible.bootLoader").trim()));
        this.libraryDir = FileUtil.absoluteFile(projectDir, config.getProperty("library.dir").trim());
        // The builder class is looked up by simple name in the ".impl" subpackage of this package.
        // For example, "build.builder=AS1Builder" resolves to
        // au.com.meltefen.tools.builder.impl.AS1Builder.
        this.builder = newBuilder((Class<? extends Builder<?>>) Class.forName(Project.class.getPackage().getName()
                + ".impl." + config.getProperty("build.builder").trim()));
        this.compilerVersion = config.getProperty("build.compiler").trim();
        
        // Rules: the project code, name and compiler version must not be empty, and at least one
        // hardware version must be listed. The product version must appear in the boot loader
        // compatibility list. The library folder must exist.
        if (projectCode.length() == 0
                || projectName.length() == 0
                || compatibleHardwareVers.size() == 0
                || !compatibleBootLoaderVers.contains(productVersion)
                || !libraryDir.isDirectory()
                || this.compilerVersion.length() == 0)
            throw new IllegalArgumentException("Invalid project configuration: " + toDetailString());
    }
    
    /**
     * Calls the builder's public constructor that takes a Project, passing this object before the
     * constructor has returned. Builders must therefore only read fields assigned above the
     * newBuilder call. The compiler version is still null at that point. Reflection failures are
     * rethrown unchecked.
     */
    private Builder<?> newBuilder(Class<? extends Builder<?>> builderClass) {
        try {
            Constructor<? extends Builder<?>> c = builderClass.getConstructor(Project.class);
            return c.newInstance(this);
        } 
        catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        } 
        catch (InstantiationException ex) {
            throw new RuntimeException(ex);
        } 
        catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } 
        catch (InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * @return the projectDir
     */
    public File getProjectDir() {
        return projectDir;
    }

    /**
     * @return the projectCode
     */
    public String getProjectCode() {
        return projectCode;
    }

    /**
     * @return the projectName
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * @return true if the project is frozen
     */
    public boolean isProjectFrozen() {
        return projectFrozen;
    }

    /**
     * @return the productType
     */
    public ProductType getProductType() {
        return productType;
    }

    /**
     * @return the productVersion
     */
    public Version getProductVersion() {
        return productVersion;
    }

    /**
     * @return the compatibleHardwareVers
     */
    public List<Version> getCompatibleHardwareVers() {
        return compatibleHardwareVers;
    }

    /**
     * @return the compatibleBootLoaderVers
     */
    public List<Version> getCompatibleBootLoaderVers() {
        return compatibleBootLoaderVers;
    }

    /**
     * @return the libraryDir
     */
    public File getLibraryDir() {
        return libraryDir;
    }

    /**
     * @return the builder
     */
    public Builder<?> getBuilder() {
        return builder;
    }

    /**
     * @return the compilerVersion
     */
    public String getCompilerVersion() {
        return compilerVersion;
    }

    /**
     * @return the buildDir
     */
    public File getBuildDir() {
        // Derived on each call; the folder is not created here.
        return new File(projectDir, "Build");
    }
    
    /**
     * @return the serialNumbersFile
     */
    public File getSerialNumbersFile() {
        // For example, a project code of TT12-AB gives "Build/TT12-AB Serial Numbers.txt".
        return new File(getBuildDir(), projectCode + " Serial Numbers.txt");
    }

    /**
     * @return true if the project is modular
     */
    public boolean isModular() {
        return builder.isModular();
    }

    /**
     * @return returns the project compile targets
     */
    public List<Target> getTargets() {
        return builder.getTargets();
    }

    /**
     * @returns the target for a module
     */
    public Target getTarget(Module module, boolean debug) {
        return builder.getTarget(module, debug);
    }

    /**
     * @returns the release target for a module
     */
    public Target getReleaseTarget(Module module) {
        return getTarget(module, false);
    }

    /**
     * @returns the debug target for a module
     */
    public Target getDebugTarget(Module module) {
        return getTarget(module, true);
    }

    /**
     * @returns the project modules
     */
    public Set<Module> getModules() {
        return builder.getModules();
    }
    
    /**
     * @return a brief representation of the project 
     */
    @Override
    public String toString() {
        return projectName + " (" + productVersion + ")";
    }
    
    /**
     * @return a detailed representation of the project 
     */
    public String toDetailString() {
        // Used in the validation error, so every field it reads must already be assigned when the
        // constructor throws.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("projectDir", projectDir)
            .append("projectCode", projectCode)
            .append("projectName", projectName)
            .append("projectFrozen", projectFrozen)
            .append("productType", productType)
            .append("productVersion", productVersion)
            .append("compatibleHardwareVers", compatibleHardwareVers)
            .append("compatibleBootLoaderVers", compatibleBootLoaderVers)
            .append("libraryDir", libraryDir)
            .append("builderClass", builder.getClass().getSimpleName())
            .append("compilerVersion", compilerVersion)
            .toString();
    }

}
