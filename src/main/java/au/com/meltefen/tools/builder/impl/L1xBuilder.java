/*
 * Builds firmware images for a product with two or four external sensors and an optional buzzer.
 * The constructor registers boot loader and application targets, each in two variants told apart
 * by a boolean flag. loadImageConfigs parses image configurations for this project's product type
 * using the parameter types below. getStaticConfig then checks each configuration and packs it
 * into a 16-byte static configuration block.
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
import java.util.Set;

public class L1xBuilder extends Builder<L1xBuilder.ConfigParamType> {

    /**
     * The types of configuration parameters that built images can support.
     */
    public enum ConfigParamType implements ParamType {

        /** Hardware version. */
        HARDWARE_VER(true, Version.class),

        /** The number of external sensors attached to the device, either 2 or 4. */
        EXT_SENSORS(true, Integer.class),

        /** Buzzer. */
        BUZZER(false);


        private final boolean required;
        private final List<Class<?>> valueClasses;

        private ConfigParamType(boolean required, Class<?>... valueClasses) {
            this.required                = required;
            // The list is wrapped as unmodifiable so callers of getValueClasses cannot change it.
            // BUZZER passes no classes, so it gets an empty list.
            this.valueClasses            = Collections.unmodifiableList(Arrays.asList(valueClasses));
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

    public L1xBuilder(Project project) throws IOException {
        super(project,
            new BuildOptions(au.com.meltefen.tools.builder.Compiler.Type.PCH),
            Arrays.asList(
                new Target(project, Module.BOOT_LOADER, false),
                new Target(project, Module.BOOT_LOADER, true),
                new Target(project, Module.APPLICATION, false),
                new Target(project, Module.APPLICATION, true)
            ),
            ConfigParamType.class);
    }

    @Override
    protected List<ImageConfig<ConfigParamType>> loadImageConfigs(File configFile) throws IOException {
        return new ImageConfigLoader<>(configFile, getProject().getProductType(), ConfigParamType.class).load();
    }

    @Override
    protected byte[] getStaticConfig(ImageConfig<ConfigParamType> config) throws BuildException {
        byte[] data = new byte[16];

        Set<ConfigParamType> params = config.getParamTypes();
        int extSensors       = config.getParamValue(ConfigParamType.EXT_SENSORS);
        boolean buzzer         = params.contains(ConfigParamType.BUZZER);

        // Any sensor count other than 2 or 4 is rejected, and the message gives the
        // configuration's line number so the bad entry can be found.
        if (((extSensors != 2) && (extSensors != 4))) {
            throw new BuildException("unsupported configuration at line " + config.getLineNumber());
        }

        // Byte 0 holds the sensor count, bit 0 of byte 1 flags the buzzer, and bytes 2 to 15 stay
        // zero. For example, 4 sensors with a buzzer gives 04 01 followed by fourteen zero bytes.
        data[0] = (byte) extSensors;
        // A new array starts zeroed, so this OR acts as a plain assignment of 0 or 1.
        data[1] |= (buzzer ? 0x01 : 0x00);

        return data;
    }

}
