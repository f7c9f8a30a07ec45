/*
 * Gets the current time from an NTP server. requestTime sends one client packet over UDP and reads
 * the answer into the same 48-byte buffer. It then stores the server time, corrected for the round
 * trip, for getNtpTime to return. The private helpers convert between milliseconds since 1970 and
 * NTP timestamps, which hold 32 bits of seconds since 1900 and 32 bits of binary fraction.
 */
package be.evvono.priman.androidProviders.context.ntpTime;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A simple SNTP client (RFC 4330): asks an NTP server over UDP port 123 for
 * its time and corrects it by the round trip of the request.
 */
public class SNTPClient {

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_VERSION = 3;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	/**
	 * Seconds from 1900-01-01 (NTP era) to 1970-01-01 (Java epoch).
	 */
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	/**
	 * Null until the first successful request; a later failed request returns false without
	 * touching it, so the previous result stays.
	 */
	private Long ntpTime;

	/**
	 * Requests the time from the given NTP server.
	 * 
	 * @return true when a valid answer arrived within timeoutMs
	 */
	public boolean requestTime(String host, int timeoutMs) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			// First byte is 3 | (3 << 3) = 27: mode 3 in the low three bits, version 3 in the next
			// three.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
			long requestTime = System.currentTimeMillis();
			// The send time also stays in requestTime, which the offset calculation uses as the
			// originate time.
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT));

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTime = System.currentTimeMillis();
			// Mode 4 in the low three bits marks a server reply; byte 1 is the stratum.
			if ((buffer[0] & 0x7) != 4 || buffer[1] == 0)
				return false; // not a server answer, or a kiss-o'-death
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			// Example: sent at 1000, received by the server at 1510, sent back at 1520, answer
			// here at 1030: offset (510 + 490) / 2 = 500, so ntpTime is 1530.
			long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
			ntpTime = responseTime + clockOffset;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	/**
	 * @return the time (ms since 1970) computed by the last successful request
	 * @throws IllegalStateException when no request got a valid answer
	 */
	public long getNtpTime() {
		if (ntpTime == null)
			throw new IllegalStateException("no valid answer from the NTP server");
		return ntpTime;
	}

	private static long read32(byte[] buffer, int offset) {
		long value = 0;
		for (int i = 0; i < 4; i++)
			value = (value << 8) | (buffer[offset + i] & 0xff);
		return value;
	}

	private static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		// Example: fraction 0x80000000 is half a second, 0x80000000 * 1000 / 2^32 = 500 ms; the
		// product stays below 2^42, so it fits a long.
		return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000L / 0x100000000L;
	}

	private static void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000 + OFFSET_1900_TO_1970;
		long fraction = (time % 1000) * 0x100000000L / 1000;
		// Stores big-endian: each pass writes the lowest remaining byte at the highest free
		// position of both fields, then shifts that byte out.
		for (int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) seconds;
			buffer[offset + 4 + i] = (byte) fraction;
			seconds >>= 8;
			fraction >>= 8;
		}
	}
}
