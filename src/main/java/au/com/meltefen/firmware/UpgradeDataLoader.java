/*
 * Loads every readable upgrade file in a directory once, at construction, and answers which
 * firmware suits a given device. Each file is deserialized through a stream that resolves only the
 * class names in UPGRADE_CLASSES, and a file that fails to read is skipped. A query filters by
 * firmware type, requires the product type, hardware version and boot loader version all to appear
 * in a firmware's sets, and returns the matches in reverse Version order.
 */
package au.com.meltefen.firmware;

import au.com.meltefen.model.ProductType;
import au.com.meltefen.util.StaticFactory;
import au.com.meltefen.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Functionality to load upgrade data.
 */
public class UpgradeDataLoader {

  /**
   * Lists each class the builder's output contains: the UpgradeData types, their superclasses Enum
   * and Number, the Collections unmodifiable wrappers around HashSet and ArrayList, and "[B" for
   * Block's byte arrays.
   */
  private static final Set<String> UPGRADE_CLASSES = new HashSet<String>(Arrays.asList(
      UpgradeData.class.getName(),
      UpgradeData.Firmware.class.getName(),
      UpgradeData.Firmware.Type.class.getName(),
      UpgradeData.Firmware.Block.class.getName(),
      "java.lang.Enum",
      "java.lang.Number",
      "java.lang.Integer",
      "java.lang.String",
      "java.util.ArrayList",
      "java.util.HashSet",
      "java.util.Collections$UnmodifiableCollection",
      "java.util.Collections$UnmodifiableSet",
      "java.util.Collections$UnmodifiableList",
      "java.util.Collections$UnmodifiableRandomAccessList",
      "[B"));

  /**
   * Fixed after construction. UpgradeData does not override equals, so two files with identical
   * content count as two entries.
   */
  private final Set<UpgradeData> upgrades;

  /**
   * Constructor.
   *
   * @param upgradesDir the directory from which to load upgrade data
   */
  public UpgradeDataLoader(File upgradesDir) {
    Set<UpgradeData> upgrades = StaticFactory.newHashSet();
    for (File f : upgradesDir.listFiles()) {
      try {
        if (f.canRead()) {
          // A filter rejection throws InvalidClassException, which is an IOException, so that file
          // reaches the catch below and is left out.
          try (InputStream in = new FileInputStream(f); ObjectInputStream input = newUpgradeInputStream(in)) {
            UpgradeData upgrade = (UpgradeData) input.readObject();
            upgrades.add(upgrade);
          }
        }
      } catch (IOException | ClassNotFoundException ex) {
        ;
      }
    }
    this.upgrades = Collections.unmodifiableSet(upgrades);
  }

  private static ObjectInputStream newUpgradeInputStream(InputStream in) throws IOException {
    return new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException {
        // Runs for each class descriptor in the stream, and any name outside the set stops the
        // read before that class is loaded.
        if (!UPGRADE_CLASSES.contains(desc.getName())) {
          throw new InvalidClassException(desc.getName(), "Unexpected class in upgrade data");
        }
        return super.resolveClass(desc);
      }

      @Override
      protected Class<?> resolveProxyClass(String[] interfaces)
          throws IOException, ClassNotFoundException {
        throw new InvalidClassException("Unexpected proxy class in upgrade data");
      }
    };
  }

  /**
   * Gets the compatible firmware for the provided system characteristics.
   *
   * @param type            the firmware type
   * @param productType     the product type
   * @param hardwareVersion the hardware version
   * @param bootLoaderVersion the boot loader version
   * @return the compatible firmware
   */
  public List<UpgradeData.Firmware> getCompatibleFirmware(
      UpgradeData.Firmware.Type type,
      ProductType productType,
      Version hardwareVersion,
      Version bootLoaderVersion) {
    // Keyed by Version, so the values come out in Version order. When two upgrades hold the same
    // version, the one met later in the unordered set replaces the other.
    Map<Version, UpgradeData.Firmware> compatible = new TreeMap<Version, UpgradeData.Firmware>();
    for (UpgradeData upgrade : upgrades) {
      for (UpgradeData.Firmware fw : upgrade.getFirmware(type)) {
        if (isCompatible(fw, productType, hardwareVersion, bootLoaderVersion)) {
          compatible.put(new Version(fw.getVersion()), fw);
        }
      }
    }
    List<UpgradeData.Firmware> firmware = new ArrayList<UpgradeData.Firmware>(compatible.values());
    // Reversal puts the greatest version first; with no match the list is empty.
    Collections.reverse(firmware);
    return firmware;
  }

  private boolean isCompatible(UpgradeData.Firmware firmware,
      ProductType productType,
      Version hardwareVersion,
      Version bootLoaderVersion) {
    // Product type is matched by its ordinal against the stored integers, and versions by their
    // toString text, the form getVersionSet stores.
    if (firmware.getProductTypes().contains(productType.ordinal())
        && firmware.getHardwareVersions().contains(hardwareVersion.toString())
        && firmware.getBootLoaderVersions().contains(bootLoaderVersion.toString())) {
      return true;
    } else {
      return false;
    }
  }
}
