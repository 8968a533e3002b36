package unnamed;

import java.io.IOException;

/**
 * One push delivered by the push server (frame type 0x03 PUSH, see PushConnection for the whole protocol).
 *
 * PUSH payload (the bytes after the frame's type byte):
 *   [u8 app code] [8 bytes message id, little-endian] [msgTable: UTF-8 JSON text, the rest of the frame]
 *
 * messageId keeps the 8 message id bytes as received (TRPushAgentService.bytesToLong reads
 * them little-endian), message the msgTable JSON that PushBroadcastReceiver parses.
 */
public final class Packet {
	public byte appCode;
	public byte[] messageId;
	public String message;

	/** PUSH payload of the given length at offset. */
	public Packet(byte[] data, int offset, int length) throws IOException {
		if (length < 9) {
			throw new IOException("PUSH payload too short: " + length);
		}
		appCode = data[offset];
		messageId = new byte[8];
		System.arraycopy(data, offset + 1, messageId, 0, 8);
		message = new String(data, offset + 9, length - 9, "UTF-8");
	}
}
