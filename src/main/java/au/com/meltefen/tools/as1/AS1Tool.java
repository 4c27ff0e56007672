/*
 * Command-line tool that waits for a sensor on a 1-Wire bus and then works with it through a
 * DS2408 object. For each newly seen sensor it reads and prints the configuration block, rewrites
 * the RTD calibration fields from an image config file when they differ, and runs a self test. It
 * may then calibrate, and it samples about every ten seconds until sampling fails. Arguments are
 * parsed once in main before the loop reads them, and one shared stdin reader serves every prompt.
 * Device values are 16-bit scaled integers, and decodeDataValue turns them into the thousandths
 * form that DataValues uses.
 */
package au.com.meltefen.tools.as1;

import au.com.meltefen.model.DataType;
import au.com.meltefen.model.DataValues;
import au.com.meltefen.model.ProductType;
import au.com.meltefen.model.SensorType;
import au.com.meltefen.model.SerialNumber;
import au.com.meltefen.model.TemperatureUnit;
import au.com.meltefen.tools.VersionInfo;
import au.com.meltefen.tools.builder.ImageConfig;
import au.com.meltefen.tools.builder.ImageConfigLoader;
import au.com.meltefen.tools.builder.Project;
import au.com.meltefen.tools.builder.ProjectLoader;
import au.com.meltefen.tools.builder.impl.AS1Builder.ConfigParamType;
import au.com.meltefen.tools.builder.impl.AS1Builder.NotchFrequency;
import au.com.meltefen.util.CRC16CCITT;
import au.com.meltefen.util.DataUtil;
import au.com.meltefen.util.ThreadUtil;
import au.com.meltefen.util.Version;

import com.dalsemi.onewire.OneWireException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS1Tool {

  public static final String NAME = "AS1Tool";
  public static final String TITLE = "Norvale AS1 Tool";

  private static final Logger log = LoggerFactory.getLogger(AS1Tool.class);

  /**
   * Set once by main before test runs; only the calibrate flag is read.
   */
  private static Args args;

  private static final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

  public static void main (String[] rawArgs) throws Exception {
    // Installed first so that any exception escaping the loop below, which ends the main thread,
    // is logged.
    setDefaultUncaughtExceptionHandler();
    System.out.format("%s (%s)\n", TITLE, VersionInfo.VERSION_AND_BUILD);
    log.info("*** " + TITLE.toUpperCase() + " STARTED (" + VersionInfo.VERSION_AND_BUILD + ") ***");
    synchronized(AS1Tool.class) {
      args = parseArgs(rawArgs);
    }
    test();
  }

  private static void test () throws Exception {
    // Address of the sensor already processed; zero means none, so the next device found is always
    // treated as new.
    long lastAddress = 0;
    boolean printWaiting = true;
    while (true) {
      DS2408 device = null;
      try {
        if (printWaiting) {
          System.out.println("\nWaiting for a sensor to be connected...");
          printWaiting = false;
        }
        device = new DS2408();
        long address = device.getAddress();
        // While the same sensor stays connected it is not configured or tested again; only a bus
        // exception, which resets lastAddress, lets it be processed anew.
        if (address != lastAddress) {
          printWaiting = true;
          Sensor sensor = readSensorConfig(device);
          printSensorConfig(sensor);
          if (writeSensorConfig(device, sensor)) {
            System.out.println("Sensor configuration updated.");
            sensor = readSensorConfig(device);
            printSensorConfig(sensor);
          }
          lastAddress = device.getAddress();
          if (testSensor(device)) {
            if (args.calibrate) {
              calibrateSensor(device, sensor);
            }
            // t0 marks the start of each cycle, so sampling time plus sleep adds up to about 10
            // seconds; Math.max keeps the delay from going negative, which Thread.sleep rejects.
            long t0 = System.currentTimeMillis();
            while (sampleSensor(device, sensor)) {
              printSensorSample(sensor);
              Thread.sleep(Math.max(t0 + 10000 - System.currentTimeMillis(), 0));
              t0 = System.currentTimeMillis();
            }
          }
        }
      } catch (OneWireException ex) {
        // A bus error means the sensor is gone or unreadable, so forgetting the address makes a
        // reconnected sensor go through the full sequence again.
        lastAddress = 0;
      } finally {
        // Each look at the bus takes the adapter's port, so it is freed for the next one.
        if (device != null)
          device.close();
      }
      // Exceptions other than OneWireException are not caught here; they leave main once the
      // finally block has closed the device.
      Thread.sleep(1000);
    }
  }

  /**
   * Header layout at 0x00: serial number from byte 0, hardware version from 4, firmware version
   * from 8, conversion time at 13 in 125 ms steps (8 gives 1000 ms), channel count at 14.
   */
  private static Sensor readSensorConfig (DS2408 device) throws Exception {
    Sensor sr = new Sensor();
    byte[] data;
    int r;
    data = device.read(0x00, 15);
    sr.serialNumber = new SerialNumber(data, 0);
    sr.hardwareVersion = new Version(data, 4);
    sr.firmwareVersion = new Version(data, 8);
    sr.conversionTime = (data[13] & 0xFF) * 125;
    sr.channels = new Channel[data[14] & 0xFF];
    // RTD settings sit in consecutive 5-byte blocks from 0x41, in channel order; r moves forward
    // only for RTD channels.
    r = 0x41;
    for (int i = 0; i < sr.channels.length; i++) {
      Channel ch = sr.channels[i] = new Channel();
      // Channel descriptors are 6 bytes each from 0x0F, so channel index 1 starts at 0x15.
      data = device.read(0x0F + (i * 6), 6);
      ch.dataType = DataType.valueForId(data[0] & 0xFF);
      ch.sensorType = SensorType.valueForId(data[1] & 0xFF);
      ch.minimum = DataValues.toDouble(decodeDataValue(DataUtil.toInt(data, 2, 2), ch.dataType));
      ch.maximum = DataValues.toDouble(decodeDataValue(DataUtil.toInt(data, 4, 2), ch.dataType));
        switch (ch.sensorType) {
          case RTD_PT100:
            data = device.read(r,5);
            ch.rtdPt100 = new RTDPt100();
            // Stored offset is a signed raw count in the data type's scale; for a temperature, raw
            // -5 gives -0.5.
            ch.rtdPt100.offsetCal = (short)DataUtil.toInt(data, 1, 2) / (double)getValueScale(ch.dataType);
            // Reference calibration is stored in 1/32 units, so raw 16 gives 0.5.
            ch.rtdPt100.rrefCal = (short)DataUtil.toInt(data, 3, 2) / 32.0;
            // Bit 0 of the block's first byte selects 50 Hz when set and 60 Hz when clear.
            ch.rtdPt100.notchFrequency = (data[0] & 0x01) != 0 ? NotchFrequency.F50HZ : NotchFrequency.F60HZ;
            r += data.length;
            break;
          default:
            throw new UnsupportedOperationException(ch.sensorType.toString());
        }
    }
    return sr;
  }

  private static void printSensorConfig (Sensor sensor) {
    System.out.format("\n%s, hw=%s, fw=%s\n", sensor.serialNumber, sensor.hardwareVersion, sensor.firmwareVersion);
    for (int i = 0; i < sensor.channels.length; i++) {
      Channel ch = sensor.channels[i];
      String line = String.format("%d: %s, %s, min=%.1f, max=%.1f", i + 1, ch.dataType, ch.sensorType, ch.minimum, ch.maximum);
      switch (ch.sensorType) {
        case RTD_PT100:
          line += String.format(", offsetCal=%.1f, rrefCal=%.1f, notchFreq=%s", ch.rtdPt100.offsetCal, ch.rtdPt100.rrefCal, ch.rtdPt100.notchFrequency);
          break;
        default:
          throw new AssertionError(ch.sensorType.toString());
      }
      System.out.println(line);
    }
  }

  /**
   * Returns true only when at least one RTD block was written; when no image config matches the
   * serial number, nothing is read or written.
   */
  private static boolean writeSensorConfig (DS2408 device, Sensor sensor) throws Exception {
    byte[] data;
    boolean modified = false;
    List<Object> cfg = getImageConfig(sensor.serialNumber);
    if (cfg == null)
      return modified;
    // Mirrors device addresses 0x40 to 0x7F, so the block at r lands at offset r - 0x40 (the first
    // one at offset 1).
    byte[] configData = new byte[64];
    int r = 0x41;
    for (int i = 0; i < sensor.channels.length; i++) {
      Channel ch = sensor.channels[i];
      switch (ch.sensorType) {
        case RTD_PT100:
          // The list holds offset, reference calibration and notch frequency in that order; every
          // RTD channel takes the same three values.
          double offsetCal = (Double)cfg.get(0);
          double rrefCal = (Double)cfg.get(1);
          NotchFrequency notchFrequency = (NotchFrequency)cfg.get(2);
          data = device.read(r, 5);
          // Each stored field is decoded exactly as readSensorConfig does, and the block is
          // rewritten if any one differs.
          if (offsetCal != (short)DataUtil.toInt(data, 1, 2) / (double)getValueScale(ch.dataType) ||
              rrefCal != (short)DataUtil.toInt(data, 3, 2) / 32.0 ||
              notchFrequency != ((data[0] & 0x01) != 0 ? NotchFrequency.F50HZ : NotchFrequency.F60HZ)) {
            // Encoding rounds to the nearest raw step: an offset of 0.25 at scale 10 becomes 3,
            // and an rrefCal of 1.5 becomes 48.
            DataUtil.putArray((short)Math.round(offsetCal * getValueScale(ch.dataType)), data, 1, 2);
            DataUtil.putArray((short)Math.round(rrefCal * 32.0), data, 3, 2);
            data[0] = (byte)(notchFrequency == NotchFrequency.F50HZ ? 0x01 : 0x00);
            device.write(r, data);
            modified = true;
          }
          // Runs whether or not this block changed, so the CRC below covers current contents for
          // every RTD channel.
          System.arraycopy(data, 0, configData, r - 0x40, data.length);
          r += data.length;
          break;
        default:
          throw new UnsupportedOperationException(ch.sensorType.toString());
      }
    }
    if (modified) {
      CRC16CCITT crc = new CRC16CCITT();
      // The CRC covers the first 62 mirrored bytes (0x40 to 0x7D) and is written high byte first
      // into 0x7E and 0x7F; it is only rewritten when some block changed.
      crc.update(configData, 0, 62);
      data = new byte[] {(byte)((crc.getValue() >> 8)), (byte)(crc.getValue() & 0xFF)};
      device.write(0x7E, data);
    }
    return modified;
  }

  private static List<Object> getImageConfig (SerialNumber sn) throws IOException {
    // Both Projects.txt and the images file are resolved against the working directory.
    List<Project> projects = new ProjectLoader(new File("Projects.txt")).load();
    Project project = null;
    for (Project p : projects) {
      // No break, so when several analog-sensor projects exist the last one listed is used.
      if (p.getProductType() == ProductType.ANALOG_SENSOR) {
        project = p;
      }
    }
    if (project == null)
      return null;
    // A file named after the project code in the working directory wins, and the project
    // directory's copy is the fallback; an IOException is raised only if neither exists.
    File f = new File(project.getProjectCode() + " Images.txt");
    if (!f.isFile()) {
      log.warn("Images file not found, using template instead: " + f);
      f = new File(project.getProjectDir(), f.getName());
      if (!f.isFile())
        throw new IOException("Images template file not found: " + f);
    }
    List<ImageConfig<ConfigParamType>> imageConfigs = new ImageConfigLoader<ConfigParamType>(f, project.getProductType(), ConfigParamType.class).load();
    for (ImageConfig<ConfigParamType> imageConfig : imageConfigs) {
      // The first image whose serial number matches supplies the RTD parameter list; no match
      // yields null.
      if (imageConfig.getSerialNumber().equals(sn))
        return imageConfig.getParamListValue(ConfigParamType.RTD_PT100_CFG);
    }
    return null;
  }

  private static boolean testSensor (DS2408 device) throws Exception {
    System.out.print("Running self test... ");
    // Command 0 starts the self test, and the status byte read by waitIdle must come back as 0 for
    // a pass.
    device.execute(0);
    int s = waitIdle(device);
    if (s == 0) {
      System.out.println("ok");
      return true;
    }
    System.out.format("ERROR (%02X)\n", s);
    return false;
  }

  private static boolean sampleSensor (DS2408 device, Sensor sensor) throws Exception {
    byte[] data;
    // The sample counter is read before the conversion so the device can be checked to have
    // completed exactly one new one.
    data = device.read(0x81, 1);
    int count = data[0] & 0xFF;
    device.execute(1);
    // Waits the sensor's reported conversion time before polling, so polling starts after the
    // conversion should be done.
    Thread.sleep(sensor.conversionTime);
    int s = waitIdle(device);
    if (s == 0) {
      data = device.read(0x81, 1 + sensor.channels.length * 2);
      // The byte cast makes the check wrap, so a count of 255 expects 0 next.
      if (data[0] == (byte)(count + 1)) {
        for (int i = 0; i < sensor.channels.length; i++) {
          // Values are 2 bytes per channel starting at 0x82, right after the counter.
          sensor.channels[i].value = decodeDataValue(DataUtil.toInt(data, 1 + (i * 2), 2), sensor.channels[i].dataType);
        }
        // Raw blocks follow the values: with two channels the values fill 0x82 to 0x85 and the
        // first 8-byte raw block starts at 0x86.
        int r = 0x82 + sensor.channels.length * 2;
        for (int i = 0; i < sensor.channels.length; i++) {
          switch (sensor.channels[i].sensorType) {
            case RTD_PT100:
              data = device.read(r, 8);
              sensor.channels[i].rtdPt100.rawCh0Value = DataUtil.toInt(data, 0, 4);
              sensor.channels[i].rtdPt100.rawCh1Value = DataUtil.toInt(data, 4, 4);
              r += data.length;
              break;
            default:
              throw new UnsupportedOperationException(sensor.channels[i].sensorType.toString());
          }
        }
        return true;
      }
      System.out.format("ERROR (COUNT)\n");
      return false;
    }
    System.out.format("ERROR (%02X)\n", s);
    return false;
  }

  private static void printSensorSample (Sensor sensor) {
    for (int i = 0; i < sensor.channels.length; i++) {
      Channel ch = sensor.channels[i];
      String line = String.format("%d: %s", i + 1, DataValues.format(ch.value, ch.dataType, ch.dataType.getSystemUnit(), true, false));
      switch (ch.sensorType) {
        case RTD_PT100:
          line += String.format(", raw0=%08X, raw1=%08X", ch.rtdPt100.rawCh0Value, ch.rtdPt100.rawCh1Value);
          break;
        default:
          throw new AssertionError(ch.sensorType.toString());
      }
      System.out.println(line);
    }
  }

  /**
   * Needs testSensor to have passed first; each channel is handled in turn and stops at the first
   * unknown sensor type.
   */
  private static void calibrateSensor (DS2408 device, Sensor sensor) throws Exception {
    System.out.println("Calibrating sensor...");
    for (int i = 0; i < sensor.channels.length; i++) {
      Channel ch = sensor.channels[i];
      switch (ch.sensorType) {
        case RTD_PT100:
          calibrateRtdSensor(device, sensor, ch, i);
          break;
        default:
          throw new AssertionError(ch.sensorType.toString());
      }
    }
    System.out.println("Calibration complete");
  }

  private static void calibrateRtdSensor (DS2408 device, Sensor sensor, Channel ch, int index) throws Exception {
    // Any nonzero stored calibration counts as already calibrated, so only channels with both
    // fields at zero are prompted.
    if (ch.rtdPt100.offsetCal != 0 || ch.rtdPt100.rrefCal != 0) {
      System.out.println((index + 1) + ": RTD channel already calibrated");
      return;
    }
    try {
      String prompt = (index + 1) + ": Enter current true temperature (" + TemperatureUnit.SYSTEM_UNIT.getSymbol() + "): ";
      // The typed reading is turned into the integer form that DataValues uses, so it can be
      // compared with ch.value.
      int trueValue = DataValues.valueOf(readValue(prompt));
      if (!DataValues.isLegalNonSymbolicValue(trueValue, DataType.TEMPERATURE)) {
        System.out.println((index + 1) + ": Invalid temperature value.");
        return;
      }
      // Takes a fresh sample of all channels; if sampling fails, nothing is printed and no
      // calibration value is computed.
      if (sampleSensor(device, sensor)) {
        System.out.format("%d: True=%s, Measured=%s\n", index + 1,
          DataValues.format(trueValue, ch.dataType, ch.dataType.getSystemUnit(), true, false),
          DataValues.format(ch.value, ch.dataType, ch.dataType.getSystemUnit(), true, false));
        // The ratio comes from the measured and true temperatures as doubles, and the result is
        // only printed.
        double rRefCal = Analyser.rRefCal(DataValues.toDouble(ch.value), DataValues.toDouble(trueValue));
        System.out.format("%d: rRefCal=%.4f\n", index + 1, rRefCal);
      }
    } catch (NumberFormatException ex) {
      System.out.println((index + 1) + ": Invalid temperature value.");
    } catch (CalibrationException ex) {
      System.out.println((index + 1) + ": Unable to calibrate sensor.");
    }
  }

  private static double readValue (String prompt) throws NumberFormatException {
    try {
      System.out.print(prompt);
      String line = in.readLine();
      // End of input is reported as a NumberFormatException so the caller treats it like bad
      // input.
      if (line == null)
        throw new NumberFormatException("end of input");
      return Double.parseDouble(line);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Polls the status byte at 0x80 every 500 ms, at most 20 times (about 10 seconds). Starting from
   * -1 forces at least one read, and a nonzero return means an error code or a timeout.
   */
  private static int waitIdle (DS2408 device) throws Exception {
    int s = -1;
    for (int i = 0; i < 20 && s != 0x00; i++) {
      ThreadUtil.sleep(500);
      byte[] data = device.read(0x80, 1);
      s = data[0] & 0xFF;
    }
    return s;
  }

  /**
   * Raw 0x8000 to 0x800F are symbolic values that keep their low nibble under the 0x80000000 flag.
   * Other values are signed, so at scale 10, 0x00FB gives 25100 and 0xFFF6 gives -1000.
   */
  private static int decodeDataValue (int value, DataType dataType) {
    value &= 0xFFFF;
    if ((value & 0xFFF0) == 0x8000)
      return 0x80000000 | (value & 0x0F);
    if ((value & 0x8000) != 0) // sign-extend
      value |= 0xFFFF0000;
    return (int)Math.round(value / (double)getValueScale(dataType) * 1000);
  }

  private static int encodeDataValue (int value, DataType dataType) {
    if (DataValues.isSymbol(value))
      return 0x8000 | (value & 0x0F);
    return (int)Math.round(value / 1000.0 * getValueScale(dataType));
  }

  /**
   * Raw counts per whole unit: 10 means tenths and 100 means hundredths; unlisted data types are
   * rejected.
   */
  private static int getValueScale (DataType dataType) {
    switch (dataType) {
      case TEMPERATURE:   return 10;
      case HUMIDITY:      return 10;
      case PRESSURE:      return 10;
      case HIGH_PRESSURE: return 1;
      case CO2_CONC:      return 100;
      default:            throw new UnsupportedOperationException(dataType.toString());
    }
  }

  private static class Args {
    public final boolean calibrate;

    public Args (boolean calibrate) {
      this.calibrate = calibrate;
    }
  }

  private static Args parseArgs (String[] rawArgs) {
    try {
      SimpleJSAP jsap = new SimpleJSAP(NAME, "TT17-AS1 (Analog Sensor) configuration and test tool.", new Parameter[] {
        new Switch("calibrate", 'c', "calibrate", "Enter Calibration mode")
      });
      JSAPResult config = jsap.parse(rawArgs);
      // A parse failure exits with status 1 after the usage hint.
      if (!config.success())
        fatalArgError();
      // The help text has been printed: nothing more to do.
      if (jsap.messagePrinted())
        System.exit(0);
      boolean calibrate = config.getBoolean("calibrate");
      return new Args(calibrate);
    } catch (Throwable th) {
      System.err.println("Failed to parse command line arguments:");
      th.printStackTrace();
      System.exit(2);
      return null;
    }
  }

  /**
   * Called here with no messages, so only the hint is printed; the finally block makes sure the
   * process still exits if printing throws.
   */
  private static void fatalArgError (String... errors) {
    try {
      for (String error : errors) {
        System.err.println("Error: " + error);
      }
      System.err.println();
      System.err.println("Try '" + NAME + " --help' for available options.");
    } finally {
      fatalError();
    }
  }

  private static void fatalError (String... errors) {
    try {
      if (errors.length > 0) {
        System.err.println();
        for (String error : errors) {
          System.err.println("Error: " + error);
        }
      }
    } finally {
      // Pauses one second without giving way to interrupts, then exits with status 1.
      ThreadUtil.uninterruptedSleep(1000);
      System.exit(1);
    }
  }

  private static void setDefaultUncaughtExceptionHandler () {
    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
  }

  /**
   * Calibration fields are held in engineering units as decoded from the device; the two raw
   * values are the 32-bit words from each sample.
   */
  private static class RTDPt100 {
    double offsetCal;
    double rrefCal;
    NotchFrequency notchFrequency;
    int rawCh0Value;
    int rawCh1Value;
  }

  private static class Channel {
    DataType dataType;
    SensorType sensorType;
    double minimum;
    double maximum;
    /**
     * Latest sample in thousandths of the unit (25100 is 25.1), or a symbolic value with the
     * 0x80000000 flag set.
     */
    int value;
    RTDPt100 rtdPt100;
  }

  private static class Sensor {
    long address;
    SerialNumber serialNumber;
    Version hardwareVersion;
    Version firmwareVersion;
    /**
     * Milliseconds, already multiplied out from the device's 125 ms units.
     */
    long conversionTime;
    Channel[] channels;
  }

  /**
   * Only logs the throwable; it neither exits nor prints to the console.
   */
  public static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException (Thread t, Throwable th) {
      handleException(th);
    }
    private void handleException (Throwable th) {
      log.error("Uncaught Exception", th);
    }
  }

}
