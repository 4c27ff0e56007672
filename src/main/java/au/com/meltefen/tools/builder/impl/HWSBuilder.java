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
import au.com.meltefen.util.DataUtil;
import au.com.meltefen.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Builds images for the HWS product: eight targets, each module in both variants of the Target
 * boolean, with a fixed 16-byte static configuration block.
 */
public class HWSBuilder extends Builder<HWSBuilder.ConfigParamType> {

    /**
     * The types of configuration parameters that built images can support.
     */
    public enum ConfigParamType implements ParamType {

        /** Hardware version. */
        HARDWARE_VER(true, Version.class),

        /** The number of external sensors attached to the device, either 2 or 4. */
        EXT_SENSORS(true, Integer.class),

        /** Internal temperature sensor. */
        INT_TEMPERATURE(false),

        /**
         * Internal humidity sensor.
         * Parameter is a list with the following elements:
         * <ol>
         * <li>{@code String}: units of temperature measurement
         * <li>{@code String}: units of humidity measurement
         * <li>{@code Double}: sensor calibration parameter
         * <li>{@code Double}: sensor calibration parameter
         * </ol>
         */
        INT_HUMIDITY(false, String.class, String.class, Double.class, Double.class),

        /** Internal door ajar sensor. */
        INT_DOOR_AJAR(false),

        /** Buzzer. */
        BUZZER(false);


        private final boolean required;
        private final List<Class<?>> valueClasses;

        /**
         * Value classes give the expected types and order of a parameter's values; a flag such as
         * BUZZER has none and only its presence matters.
         */
        private ConfigParamType(boolean required, Class<?>... valueClasses) {
            this.required                = required;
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

    public HWSBuilder(Project project) throws IOException {
        super(project,
            new BuildOptions(au.com.meltefen.tools.builder.Compiler.Type.PCH),
            Arrays.asList(
                new Target(project, Module.BOOT_LOADER, false),
                new Target(project, Module.BOOT_LOADER, true),
                new Target(project, Module.APPLICATION, false),
                new Target(project, Module.APPLICATION, true),
                new Target(project, Module.INSTALLER, false),
                new Target(project, Module.INSTALLER, true),
                new Target(project, Module.TESTER, false),
                new Target(project, Module.TESTER, true)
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
        // Unboxing here assumes EXT_SENSORS is present, which its required flag is meant to
        // ensure.
        int extSensors       = config.getParamValue(ConfigParamType.EXT_SENSORS);
        boolean intTemperature = params.contains(ConfigParamType.INT_TEMPERATURE);
        boolean intHumidity    = params.contains(ConfigParamType.INT_HUMIDITY);
        boolean intDoorAjar    = params.contains(ConfigParamType.INT_DOOR_AJAR);
        boolean buzzer         = params.contains(ConfigParamType.BUZZER);

        // Rejected combinations: sensor counts other than 2 or 4, an internal temperature sensor
        // with 4 external sensors, and humidity without internal temperature.
        if (((extSensors != 2) && (extSensors != 4)) ||
            (intTemperature && (extSensors != 2)) ||
            (intHumidity && !intTemperature)) {

            throw new BuildException("unsupported configuration at line " + config.getLineNumber());
        }

        // Byte 0 holds the sensor count, which is always 2 or 4 after the check above.
        data[0] = (byte) extSensors;
        // Byte 1 packs the four optional feature flags, in this argument order.
        data[1] = DataUtil.encodeBits(intTemperature, intHumidity, intDoorAjar, buzzer);

        // Bytes 2 to 5 stay zero unless humidity is configured.
        if (intHumidity) {
            List<Object> values = config.getParamListValue(ConfigParamType.INT_HUMIDITY);
            // Calibration values are stored as 16.16 fixed point in two bytes, so only the low 16
            // bits are kept; for example 0.5 becomes 32768 (0x8000), while 1.0 becomes 65536 and
            // does not fit, so it is rejected like a negative value.
            long cal1 = Math.round((Double) values.get(2) * 65536);
            long cal2 = Math.round((Double) values.get(3) * 65536);
            if (cal1 < 0 || cal1 > 0xFFFF || cal2 < 0 || cal2 > 0xFFFF) {
                throw new BuildException("unsupported configuration at line " + config.getLineNumber());
            }
            DataUtil.putArray(cal1, data,  2, 2);
            DataUtil.putArray(cal2, data,  4, 2);
            // Note: we don't support configurable humidity units at the moment.
        }

        return data;
    }

}
