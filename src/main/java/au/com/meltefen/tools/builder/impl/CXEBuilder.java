/*
 * Builds CXE images with release and debug targets for the boot loader and the application,
 * compiled with the PCH compiler type. loadImageConfigs reads configurations typed by
 * ConfigParamType, and getStaticConfig turns each one into a 16-byte static block that records the
 * external sensor count. Only one sensor count is accepted, so any other configuration stops the
 * build with a BuildException.
 */
package au.com.meltefen.tools.builder.impl;

import au.com.meltefen.tools.builder.BuildException;
import au.com.meltefen.tools.builder.BuildOptions;
import au.com.meltefen.tools.builder.Builder;
import au.com.meltefen.tools.builder.ImageConfig;
import au.com.meltefen.tools.builder.ImageConfigLoader;
import au.com.meltefen.tools.builder.Module;
import au.com.meltefen.tools.builder.ParamType;
import au.com.meltefen.tools.builder.Project;
import au.com.meltefen.tools.builder.Target;
import au.com.meltefen.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CXEBuilder extends Builder<CXEBuilder.ConfigParamType> {

    /**
     * Both parameters are required; EXT_SENSORS carries a single Integer, read back in
     * getStaticConfig.
     */
    public enum ConfigParamType implements ParamType {

        HARDWARE_VER(true, Version.class),
        EXT_SENSORS(true, Integer.class); // External sensor inputs
        private final boolean required;
        private final List<Class<?>> valueClasses;

        ConfigParamType(boolean required, Class<?>... valueClasses) {
            this.required = required;
            this.valueClasses = Collections.unmodifiableList(Arrays.asList(valueClasses));
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public List<Class<?>> getValueClasses() {
            return valueClasses;
        }
    }

    /**
     * The four Targets are built before the superclass constructor runs, so each checks its source
     * folder here.
     */
    public CXEBuilder(Project project) throws IOException {
        super(
                project,
                new BuildOptions(au.com.meltefen.tools.builder.Compiler.Type.PCH), Arrays.asList(
                new Target(project, Module.BOOT_LOADER, false),
                new Target(project, Module.BOOT_LOADER, true),
                new Target(project, Module.APPLICATION, false),
                new Target(project, Module.APPLICATION, true)
        ),
               ConfigParamType.class
        );
    }

    @Override
    protected List<ImageConfig<ConfigParamType>> loadImageConfigs(File configFile) throws IOException {
        return new ImageConfigLoader<>(configFile, getProject().getProductType(), ConfigParamType.class).load();
    }

    @Override
    protected byte[] getStaticConfig(ImageConfig<ConfigParamType> config)
            throws BuildException {

        // Allocate the configuration data
        byte[] data = new byte[16];

        // External sensors
        int extSensors = config.getParamValue(ConfigParamType.EXT_SENSORS);
        // Only a count of 4 passes; anything else raises a BuildException naming the configuration
        // line. The count goes into byte 0 and the other 15 bytes stay zero.
        if (extSensors != 4) {
            throw new BuildException("unsupported configuration at line " + config.getLineNumber());
        }
        data[0] = (byte) extSensors;
        return data;
    }
}
