/*
 * Holds a byte address that is never all zero, built either from a slice of a byte array or from
 * hex text, and compares, hashes and prints it by those bytes. Both constructors fill the final
 * array and then call validate, so each instance has passed that check. getBytes hands out copies,
 * so callers cannot change the stored array.
 */
package au.com.meltefen.model;

import au.com.meltefen.util.DataUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Pattern;

public abstract class HardwareAddress implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int MAX_LENGTH = 100;

	private static final Pattern HWADDR_PATTERN = Pattern.compile("([^0-9a-fA-F]*[0-9a-fA-F]{2})+[^0-9a-fA-F]*");

	protected final byte[] address;
	
	private volatile int hashCode;

	protected HardwareAddress(byte[] address, int offset, int length, boolean bigEndian)
	{
		// Copies the slice, so later changes to the caller's array don't reach this object; an
		// offset past the array end throws, while a range running beyond it is zero-padded.
		address = Arrays.copyOfRange(address, offset, offset + length);
		this.address = bigEndian ? DataUtil.reverse(address) : address;
		validate();
	}

	protected HardwareAddress(String address, boolean bigEndian)
	{
		// Hex digits must come in adjacent pairs, each pair optionally after separators:
		// "00-1a-2B" passes, while "A:B", "ABC" and "" fail.
		if (!HWADDR_PATTERN.matcher(address).matches())
			throw new IllegalArgumentException(address);
		address = address.replaceAll("[^0-9a-fA-F]", "");
		byte[] b = new byte[address.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			// "2B" parses to 43, and "ff" to 255, which byteValue turns into -1.
			b[i] = Integer.valueOf(address.substring(2 * i, 2 * (i + 1)), 16).byteValue();
		}
		this.address = bigEndian ? DataUtil.reverse(b) : b;
		validate();
	}

	protected void validate()
	{
		// An empty array skips the loop and also throws.
		for (int i = 0; i < address.length; i++)
			if (address[i] != 0)
				return;
		throw new IllegalArgumentException("zero address is reserved for representing null");
	}

	public final byte[] getBytes()
	{
		return address.clone();
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this) return true;
		// Comparing getClass keeps different subclasses with equal bytes unequal.
		if (o == null || getClass() != o.getClass()) return false;
		return Arrays.equals(address, ((HardwareAddress)o).address);
	}

	@Override
	public int hashCode()
	{
		// Zero marks the hash as not yet computed, so an address whose hash really is zero
		// recomputes it on each call.
		if (hashCode == 0) hashCode = Arrays.hashCode(address);
		return hashCode;
	}

	@Override
	public String toString()
	{
		return DataUtil.toHexString(address, 0, address.length, "");
	}

	protected void writeObject(ObjectOutputStream s) throws IOException
	{
		s.defaultWriteObject();
	}

	protected void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		validate();
	}
}
