/*
 * Builds a serialized upgrade file from the application's Intel HEX release image. The constructor
 * reads a four-part XTEA key from the application's main header, so that key must exist before
 * build is called. build finds the application and installer images by a header holding 0xAA55 and
 * a size in 64-byte units, encrypts each image, and wraps it as a one-block Firmware that shares
 * the project's version and compatibility sets. The resulting UpgradeData is then written with
 * Java serialization.
 */
package au.com.meltefen.firmware;

import au.com.meltefen.tools.builder.BuildException;
import au.com.meltefen.tools.builder.Module;
import au.com.meltefen.tools.builder.Project;
import au.com.meltefen.util.DataUtil;
import au.com.meltefen.util.FileUtil;
import au.com.meltefen.util.IntelHexFile;
import au.com.meltefen.util.IntelHexRegion;
import au.com.meltefen.util.PICDeviceType;
import au.com.meltefen.util.StaticFactory;
import au.com.meltefen.util.Version;
import au.com.meltefen.util.XTEA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Functionality to build upgrade files.
 */
public class UpgradeDataBuilder {

  /**
   * Captures the key index 0 to 3 and exactly eight hex digits from a line such as "#define
   * XTEA_KEY2 0x1234ABCD".
   */
  private static final Pattern KEY_PATTERN = Pattern.compile(
      "\\s*#define\\s+XTEA_KEY([0-3])\\s+0x([0-9A-Fa-f]{8})\\s*");

  // Objects
  private final Project project;
  private final PICDeviceType picDeviceType;
  private final XTEA xtea;

  /**
   * Constructor.
   *
   * @param project      the project
   * @param picDeviceType the PIC device type
   * @throws IOException on I/O error
   */
  public UpgradeDataBuilder(Project project, PICDeviceType picDeviceType) throws IOException {
    this.project = project;
    this.picDeviceType = picDeviceType;
    // Runs after project is set because getXTEA reads the key path from it, so a missing or
    // incomplete key makes construction fail.
    xtea = getXTEA();
  }

  /**
   * Builds the upgrade file.
   *
   * @throws BuildException in the event of a build error
   * @throws IOException    on I/O error
   */
  public void build() throws BuildException, IOException {
    try {
      // Load the application image file
      IntelHexFile hexFile = picDeviceType.newIntelHexFile();
      hexFile.loadIntelHex(project.getReleaseTarget(Module.APPLICATION).getImageFile());
      IntelHexRegion programRegion = hexFile.getRegion(IntelHexRegion.Type.PROGRAM);

      // Determine regions within which to look for firmware
      boolean blSplit = (picDeviceType.getConfigFlashSize() > 0);
      // With config flash present, the application starts at 1024 and another 1024 bytes come off
      // the top; otherwise it starts at 2048. For example, a region length of 65536, no config
      // flash and a debug kernel size of 512 give progTop 65024.
      int progAddr = blSplit ? 1024 : 2048;
      int progTop = programRegion.getLength()
          - (blSplit ? 1024 : 0)
          - picDeviceType.getDebugKernelSize();

      // Build the firmware list
      List<UpgradeData.Firmware> firmware = StaticFactory.newArrayList();
      String version = project.getProductVersion().toString();
      Set<Integer> productTypes = new HashSet<Integer>(
          Arrays.asList(project.getProductType().getId()));
      Set<String> hardwareVersions = getVersionSet(project.getCompatibleHardwareVers());
      Set<String> bootLoaderVersions = getVersionSet(project.getCompatibleBootLoaderVers());

      // Read the application data from the image file
      byte[] appHeader = programRegion.getData(progAddr, new byte[4]);
      // No application firmware is added unless the first two header bytes equal 0xAA55. The next
      // two bytes give the size in 64-byte units, so a count of 16 reads 1024 bytes from progAddr.
      if (DataUtil.toLong(appHeader, 0, 2) == 0xAA55) {
        int appSize = (int) DataUtil.toLong(appHeader, 2, 2) * 64;
        byte[] appData = programRegion.getData(progAddr, new byte[appSize]);
        // Encrypts in place before the Block constructor clones the array, so the stored block
        // holds ciphertext.
        xtea.encrypt(appData);
        List<UpgradeData.Firmware.Block> blocks =
            new ArrayList<UpgradeData.Firmware.Block>(Arrays.asList(
            new UpgradeData.Firmware.Block(progAddr, appData)));
        firmware.add(new UpgradeData.Firmware(
            UpgradeData.Firmware.Type.APPLICATION,
            version, productTypes, hardwareVersions, bootLoaderVersions, blocks));
      }

      // Read the installer data from the image file
      byte[] instHeader = programRegion.getData(progTop - 6, new byte[4]);
      // The installer header lies six bytes below progTop and the installer ends at progTop, so
      // the installer starts at progTop minus its size. With progTop 65024 and a count of 8, the
      // 512-byte installer begins at 64512.
      if (DataUtil.toLong(instHeader, 0, 2) == 0xAA55) {
        int instSize = (int) DataUtil.toLong(instHeader, 2, 2) * 64;
        byte[] instData = programRegion.getData(progTop - instSize, new byte[instSize]);
        xtea.encrypt(instData);
        List<UpgradeData.Firmware.Block> blocks =
            new ArrayList<UpgradeData.Firmware.Block>(Arrays.asList(
            new UpgradeData.Firmware.Block(progTop - instSize, instData)));
        firmware.add(new UpgradeData.Firmware(
            UpgradeData.Firmware.Type.INSTALLER,
            version, productTypes, hardwareVersions, bootLoaderVersions, blocks));
      }

      // Build the upgrade data
      UpgradeData upgrade = new UpgradeData(firmware);

      // Write the upgrade file
      ObjectOutputStream os = null;
      // Writes UpgradeData together with its nested Firmware and Block objects, whose class names
      // UpgradeDataLoader must accept when it reads the file.
      try {
        os = new ObjectOutputStream(
            new FileOutputStream(project.getReleaseTarget(Module.APPLICATION).getUpgradeFile()));
        os.writeObject(upgrade);
        os.close();
      } finally {
        // Runs on every path and closes the stream if it was opened; an IOException from this
        // close is discarded.
        try {
          if (os != null) {
            os.close();
          }
        } catch (IOException ex) {
          ;
        }
      }
    } catch (IntelHexFile.FileFormatException ex) {
      throw new BuildException(ex.getMessage());
    }
  }

  /**
   * Versions are stored as strings because Firmware keeps string sets and UpgradeDataLoader
   * matches them by Version.toString. Duplicates collapse, and an empty list gives an empty set.
   */
  private Set<String> getVersionSet(List<Version> versions) {
    Set<String> vers = new HashSet<String>();
    for (Version ver : versions) {
      vers.add(ver.toString());
    }
    return vers;
  }

  private XTEA getXTEA() throws IOException {
    File f = new File(
        project.getReleaseTarget(Module.APPLICATION).getSourceDir(),
        Module.APPLICATION.getMainName() + ".h");
    int[] key = new int[4];
    int parts = 0;
    // parts is a bitmask of the indices seen. A repeated index throws at once, and a missing one
    // leaves parts below 0x0F; for example, indices 0, 1 and 3 give 0x0B and fail.
    for (Matcher m : FileUtil.searchTextFile(f, KEY_PATTERN).values()) {
      int i = Integer.parseInt(m.group(1));
      if ((parts & (1 << i)) != 0) {
        throw new RuntimeException("Unable to determine XTEA key");
      }
      // Parsed as a long because eight hex digits such as FFFFFFFF overflow Integer.parseInt; the
      // cast keeps the low 32 bits, giving -1.
      key[i] = (int) Long.parseLong(m.group(2), 16);
      parts |= (1 << i);
    }
    if (parts != 0x0F) {
      throw new RuntimeException("Unable to determine XTEA key");
    }
    return new XTEA(key, 32);
  }
}
