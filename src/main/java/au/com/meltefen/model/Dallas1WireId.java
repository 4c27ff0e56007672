package au.com.meltefen.model;

import au.com.meltefen.util.CRC8Dallas1Wire;
import au.com.meltefen.util.DataUtil;

/**
 * The universally unique address assigned to a Dallas 1-Wire part.
 */
public final class Dallas1WireId extends HardwareAddress {

  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param value the 1-wire ID
   */
  public Dallas1WireId(byte[] value) {
    // The offset form copies 8 bytes from the array; the length check afterwards rejects arrays
    // longer or shorter than 8.
    this(value, 0);
    if (value.length != 8) {
      throw new IllegalArgumentException("value.length=" + value.length);
    }
  }

  /**
   * Constructor.
   *
   * @param data      the data to take as the value
   * @param fromIndex the first index of that data
   */
  public Dallas1WireId(byte[] data, int fromIndex) {
    super(data, fromIndex, 8, false);
  }

  /**
   * Constructor.
   *
   * @param value the string to take as the value
   */
  public Dallas1WireId(String value) {
    super(value, true);
  }

  @Override
  protected void validate() {
    super.validate();
    if (address.length != 8) {
      throw new IllegalArgumentException("Invalid length: " + address.length);
    }
    CRC8Dallas1Wire crc = new CRC8Dallas1Wire();
    crc.update(address);
    // Running the CRC over all eight bytes, including the stored CRC byte, leaves zero for a valid
    // ID.
    if (crc.getValue() != 0L) {
      throw new IllegalArgumentException("Invalid CRC");
    }
  }

  /**
   * Gets a textual representation.
   *
   * @return a textual representation
   */
  @Override
  public String toString() {
    // Reversed so the last stored byte is printed first, on a copy so the stored address is
    // untouched.
    return DataUtil.toHexString(DataUtil.reverse(address.clone()), 0, address.length, "");
  }
}
