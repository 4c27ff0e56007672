package au.com.meltefen.util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Decodes data received via SLIP encoding (Serial Line Internet Protocol).
 *
 * <p>
 * Each packet is terminated by an END character. END and ESC characters
 * within a packet are sent as two-byte escape sequences:
 *
 * <table>
 * <caption>Constant values defined in RFC 1055.</caption>
 * <tr>
 * <td align="center" valign="bottom">MNEMONIC</td>
 * <td align="center" valign="bottom">DECIMAL</td>
 * <td align="center" valign="bottom">BINARY</td>
 * <td align="left" valign="bottom">COMMENTS</td>
 * </tr>
 * <tr>
 * <td align="center">END</td>
 * <td align="center">192</td>
 * <td align="center">11000000</td>
 * <td align="left" valign="top">Packet delimiter.</td>
 * </tr>
 * <tr>
 * <td align="center">ESC</td>
 * <td align="center">219</td>
 * <td align="center">11011011</td>
 * <td align="left" valign="top">Starts an escape sequence.</td>
 * </tr>
 * <tr>
 * <td align="center">ESC_END</td>
 * <td align="center">220</td>
 * <td align="center">11011100</td>
 * <td align="left" valign="top">Follows ESC when an END value needs to be
 * rendered.</td>
 * </tr>
 * <tr>
 * <td align="center">ESC_ESC</td>
 * <td align="center">221</td>
 * <td align="center">11011101</td>
 * <td align="left" valign="top">Follows ESC when an ESC value needs to be
 * rendered.</td>
 * </tr>
 * </table>
 *
 * <p>
 * <strong>References:</strong>
 * <a href="http://tools.ietf.org/html/rfc1055" target="_blank">RFC 1055: A
 * Nonstandard for Transmission of IP Datagrams over Serial Lines: SLIP</a>
 * </p>
 */
public final class SLIPDecoder {

	// Special Characters
	private static final byte SLIP_END = (byte) 0xC0;
	private static final byte SLIP_ESC = (byte) 0xDB;
	private static final byte SLIP_ESC_END = (byte) 0xDC;
	private static final byte SLIP_ESC_ESC = (byte) 0xDD;

	/**
	 * Completed packets wait here in the order they arrived. Each one is already flipped for
	 * reading.
	 */
	private final Queue<ByteBuffer> queue = new LinkedList<ByteBuffer>();
	private final int minLength;
	private final int maxLength;

	private ByteBuffer buffer;
	private boolean preamble;
	private boolean escape;
	private boolean error;

	public SLIPDecoder(int minLength, int maxLength) {
		this.minLength = minLength;
		this.maxLength = maxLength;
		reset();
	}

	/**
	 * Resets this instance, deleting the current buffer contents.
	 */
	public void reset() {
		if (buffer == null) {
			// One spare byte beyond maxLength lets an oversized packet be detected by the position
			// check, rather than by a BufferOverflowException at the limit.
			buffer = ByteBuffer.allocate(maxLength + 1);
		} else {
			buffer.clear();
		}
		// preamble skips any END bytes that come before the first data byte, so repeated ENDs
		// never produce empty packets.
		preamble = true;
		escape = false;
		error = false;
	}

	public void update(ByteBuffer buf) {
		// This requires an array-backed buffer and consumes all of its remaining bytes.
		update(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
		buf.position(buf.limit());
	}

	public void update(byte... data) {
		update(data, 0, data.length);
	}

	public void update(byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++) {
			byte b = data[offset + i];
			if (!error) {
				if (escape) {
					switch (b) {
					case SLIP_ESC_END:
						buffer.put(SLIP_END);
						break;
					case SLIP_ESC_ESC:
						buffer.put(SLIP_ESC);
						break;
					default:
						// An ESC followed by anything other than ESC_END or ESC_ESC marks the
						// packet bad. Its bytes are then discarded up to the next END.
						error = true;
					}
					escape = false;
				} else
					switch (b) {
					case SLIP_END:
						if (!preamble) {
							// Packets shorter than minLength are dropped silently. Packets of at
							// least minLength are handed to the queue and a new buffer is
							// allocated.
							if (buffer.position() >= minLength) {
								buffer.flip();
								queue.add(buffer);
								buffer = null; // queue now owns this buffer
							}
							reset();
						}
						break;
					case SLIP_ESC:
						escape = true;
						preamble = false;
						break;
					default:
						buffer.put(b);
						preamble = false;
					}
				// Once maxLength is exceeded, the packet is dropped and the rest of its bytes are
				// skipped until an END arrives.
				if (buffer.position() > maxLength) {
					// exceeded maximum length
					error = true;
				}
			} else if (b == SLIP_END) {
				// a new packet is starting
				reset();
			}
		}
	}

	/**
	 * <p>
	 * Returns the next decoded buffer from the queue, if any, in the form of a new
	 * byte array holding the filled section of the backing array of that buffer.
	 * </p>
	 * <p>
	 * This method is provided as an alternative to {@link #getDecodedBuffer()}.
	 * </p>
	 *
	 * @return The next decoded buffer from the queue, if any, or <code>null</code>
	 *         if no decoded buffer is waiting.
	 */
	public byte[] getDecodedBytes() {
		ByteBuffer buf = queue.poll();
		// buf.limit() is the decoded length, because the buffer was flipped from position 0.
		return buf != null ? Arrays.copyOf(buf.array(), buf.limit()) : null;
	}

	/**
	 * <p>
	 * Returns the next decoded buffer from the queue, if any
	 * </p>
	 * 
	 * @return The next decoded buffer from the queue, if any, or <code>null</code>
	 *         if no decoded buffer is waiting.
	 */
	public ByteBuffer getDecodedBuffer() {
		return queue.poll();
	}
}
