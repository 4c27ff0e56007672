package au.com.meltefen.firmware;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Upgrade data.
 */
public class UpgradeData implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Firmware.
   */
  public static class Firmware implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Firmware type.
     */
    public enum Type {
      BOOT_LOADER,
      APPLICATION,
      INSTALLER
    }

    /**
     * Firmware data block.
     */
    public static class Block implements Serializable {

      private static final long serialVersionUID = 1L;

      private final int address;
      private final byte[] data;

      Block(int address, byte[] data) {
        this.address = address;
        // The array is cloned on the way in and on the way out, so a block's bytes cannot be
        // changed after construction.
        this.data = data.clone();
      }

      /**
       * Gets the data's firmware address.
       *
       * @return the data's firmware address
       */
      public int getAddress() {
        return address;
      }

      /**
       * Gets the data.
       *
       * @return the data
       */
      public byte[] getData() {
        return data.clone();
      }
    }

    // Firmware fields
    private final Type type;
    private final String version;
    private final Set<Integer> productTypes;
    private final Set<String> hardwareVersions;
    private final Set<String> bootLoaderVersions;
    private final List<Block> blocks;

    Firmware(
        Type type,
        String version,
        Set<Integer> productTypes,
        Set<String> hardwareVersions,
        Set<String> bootLoaderVersions,
        List<Block> blocks) {
      this.type = type;
      this.version = version;
      // Each collection is copied before being wrapped, so later changes to the caller's sets or
      // list do not reach this firmware.
      this.productTypes =
          Collections.unmodifiableSet(new HashSet<Integer>(productTypes));
      this.hardwareVersions =
          Collections.unmodifiableSet(new HashSet<String>(hardwareVersions));
      this.bootLoaderVersions =
          Collections.unmodifiableSet(new HashSet<String>(bootLoaderVersions));
      this.blocks = Collections.unmodifiableList(new ArrayList<Block>(blocks));
    }

    /**
     * Gets the firmware type.
     *
     * @return the firmware type
     */
    public Type getType() {
      return type;
    }

    /**
     * Gets the firmware version.
     *
     * @return the firmware version
     */
    public String getVersion() {
      return version;
    }

    /**
     * Gets the compatible product types.
     *
     * @return the compatible product types
     */
    public Set<Integer> getProductTypes() {
      return productTypes;
    }

    /**
     * Gets the compatible hardware versions.
     *
     * @return the compatible hardware versions
     */
    public Set<String> getHardwareVersions() {
      return hardwareVersions;
    }

    /**
     * Gets the compatible boot loader versions.
     *
     * @return the compatible boot loader versions
     */
    public Set<String> getBootLoaderVersions() {
      return bootLoaderVersions;
    }

    /**
     * Gets the firmware data blocks.
     *
     * @return the firmware data blocks
     */
    public List<Block> getBlocks() {
      return blocks;
    }
  }

  // Upgrade data
  private final List<Firmware> firmware;

  /**
   * The list is copied and wrapped read-only; an empty list gives upgrade data with no firmware.
   */
  UpgradeData(List<Firmware> firmware) {
    this.firmware = Collections.unmodifiableList(new ArrayList<Firmware>(firmware));
  }

  /**
   * Gets the firmware.
   *
   * @return the firmware
   */
  public List<Firmware> getFirmware() {
    return firmware;
  }

  /**
   * Gets firmware of a particular type.
   *
   * @param type the firmware type
   * @return firmware of the specified type
   */
  public List<Firmware> getFirmware(Firmware.Type type) {
    // Returns a new list in the original order, empty when no firmware has the type.
    List<Firmware> fws = new ArrayList<Firmware>();
    for (Firmware fw : firmware) {
      if (fw.getType() == type) {
        fws.add(fw);
      }
    }
    return fws;
  }
}
