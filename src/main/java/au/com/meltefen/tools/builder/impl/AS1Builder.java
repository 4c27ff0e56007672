/*
 * Builds AS1 images for a single RTD PT100 module. The constructor registers one release target
 * compiled with the PCM compiler type, and loadImageConfigs reads configurations typed by
 * ConfigParamType. getStaticConfig and getInitialConfig each turn one configuration into a byte
 * block: the static block holds module, variant and display range, and the initial block holds
 * optional calibration and filter settings followed by a CRC. Both switch on the MODULE value and
 * throw UnsupportedOperationException for any module other than RTD_PT100.
 */
package au.com.meltefen.tools.builder.impl;

import au.com.meltefen.model.DataType;
import au.com.meltefen.model.SensorType;
import au.com.meltefen.tools.builder.BuildException;
import au.com.meltefen.tools.builder.BuildOptions;
import au.com.meltefen.tools.builder.Builder;
import au.com.meltefen.tools.builder.ImageConfig;
import au.com.meltefen.tools.builder.ImageConfigLoader;
import au.com.meltefen.tools.builder.Module;
import au.com.meltefen.tools.builder.ParamType;
import au.com.meltefen.tools.builder.Project;
import au.com.meltefen.tools.builder.Target;
import au.com.meltefen.util.CRC16CCITT;
import au.com.meltefen.util.DataUtil;
import au.com.meltefen.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class AS1Builder extends Builder<AS1Builder.ConfigParamType> {

    /**
     * The Target is built before the superclass constructor runs, so it checks its source folder
     * and picks its initial selection here; this product lists no debug target.
     */
    public AS1Builder(Project project) throws IOException {
        super(
                project,
                new BuildOptions(au.com.meltefen.tools.builder.Compiler.Type.PCM),
                Arrays.asList(
                        new Target(project, Module.RTD_PT100, false)
                ), ConfigParamType.class
        );
    }

    @Override
    protected List<ImageConfig<ConfigParamType>> loadImageConfigs(File configFile) throws IOException {
        return new ImageConfigLoader<>(configFile, getProject().getProductType(), ConfigParamType.class).load();
    }

    @Override
    protected byte[] getStaticConfig(ImageConfig<ConfigParamType> config) throws BuildException {

        // Module
        Module module = config.getParamValue(ConfigParamType.MODULE);
        switch (module) {

            // Exactly two parameter sets pass: hardware version, module and display range,
            // optionally plus the calibration line; any missing or extra parameter raises a
            // BuildException naming the source line.
            case RTD_PT100: {

                // Check parameter combination
                if (!(config.getParamTypes()
                        .equals(
                                EnumSet.of(
                                        ConfigParamType.HARDWARE_VER,
                                        ConfigParamType.MODULE,
                                        ConfigParamType.RTD_PT100
                                )
                        ) ||
                        config.getParamTypes()
                                .equals(
                                        EnumSet.of(
                                                ConfigParamType.HARDWARE_VER,
                                                ConfigParamType.MODULE,
                                                ConfigParamType.RTD_PT100,
                                                ConfigParamType.RTD_PT100_CFG
                                        )
                                )
                )
                ) {
                    throw new BuildException("invalid combination of parameters at line " + config.getLineNumber());
                }

                // Allocate configuration data
                byte[] data = new byte[52];

                // Layout of the 52 bytes: byte 0 zero, byte 1 module code, byte 2 variant, bytes 3
                // to 9 from addStaticConfigForRTDPt100, the rest left zero.
                data[0] = 0;

                // Module
                data[1] = 6;

                // Variant
                data[2] = 1;

                // RTD_PT100
                addStaticConfigForRTDPt100(data, 3, config.getParamListValue(ConfigParamType.RTD_PT100));

                return data;
            }

            default:
                throw new UnsupportedOperationException(module.toString());
        }
    }

    /**
     * Writes seven bytes at offset and returns that count; display limits are scaled by ten, so
     * -50.0 to 150.0 becomes -500 and 1500, and the short cast keeps only 16 bits, limiting them
     * to -3276.8 to 3276.7.
     */
    private int addStaticConfigForRTDPt100(byte[] data, int offset, List<Object> config) {

        // Data type
        data[offset] = (byte) DataType.TEMPERATURE.getId();

        // Sensor type
        data[offset + 1] = (byte) SensorType.RTD_PT100.getId();

        // Min display value (*10)
        short min = (short) Math.round(((Double) config.get(0)) * 10);
        DataUtil.putArray(min, data, offset + 2, 2);

        // Max display value (*10)
        short max = (short) Math.round(((Double) config.get(1)) * 10);
        DataUtil.putArray(max, data, offset + 4, 2);

        // Number of active decimal places
        data[offset + 6] = 0;

        return 7;
    }

    /**
     * When no RTD_PT100_CFG line is given, all 64 bytes stay zero except the last two, which hold
     * the CRC.
     */
    @Override
    protected byte[] getInitialConfig(ImageConfig<ConfigParamType> config) throws BuildException {

        // Module
        Module module = config.getParamValue(ConfigParamType.MODULE);

        // Allocate configuration data
        byte[] data = new byte[64];

        switch (module) {

            case RTD_PT100:
                List<Object> cfg = config.getParamListValue(ConfigParamType.RTD_PT100_CFG);
                // Offset calibration goes to bytes 2-3 scaled by 10 and Rref calibration to bytes
                // 4-5 scaled by 32; e.g. 0.25 gives round(2.5) = 3 and 1.5 gives 48.
                if (cfg != null) {

                    // Offset calibration (* 10)
                    short offsetCal = (short) Math.round(((Double) cfg.get(0)) * 10);
                    DataUtil.putArray(offsetCal, data, 2, 2);

                    // Rref calibration (* 32)
                    short rrefCal = (short) Math.round(((Double) cfg.get(1)) * 32);
                    DataUtil.putArray(rrefCal, data, 4, 2);

                    // Filter (NotchFrequency)
                    NotchFrequency nfreq = (NotchFrequency) cfg.get(2);
                    data[1] = DataUtil.encodeBits(nfreq == NotchFrequency.F50HZ);
                }

                // Add the CRC
                CRC16CCITT crc = new CRC16CCITT();
                // The CRC covers bytes 0 to 61, so it must follow every settings write; the two
                // bytes from toBytes are reversed before landing in bytes 62 and 63.
                crc.update(data, 0, data.length - 2);
                System.arraycopy(DataUtil.reverse(DataUtil.toBytes(crc.getValue(), 2)),
                        0, data, data.length - 2, 2);
                return data;

            default:
                throw new UnsupportedOperationException(module.toString());
        }
    }

    /**
     * Read as the third RTD_PT100_CFG value; only F50HZ sets the flag encoded into byte 1.
     */
    public enum NotchFrequency {
        F50HZ,
        F60HZ
    }

    /**
     * HARDWARE_VER and MODULE are required. The value classes match the order in which the builder
     * reads list values by index, min then max for RTD_PT100, and offset, Rref, then filter for
     * RTD_PT100_CFG.
     */
    public enum ConfigParamType implements ParamType {

        HARDWARE_VER(true, Version.class),
        MODULE(true, Module.class),
        RTD_PT100(false, Double.class, Double.class),       // min value, max value
        RTD_PT100_CFG(false, Double.class, Double.class, NotchFrequency.class);
                                            // offset calibration, rref calibration, line filter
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

}
