/*
 * Produces a 16-byte id as upper-case hex in 8-4-4-4-12 groups, either from a partial hex id
 * padded with leading zero bytes or, when no operand is given, from a shared SecureRandom.
 */
package com.dorritro.cashless.functions;

import com.dexels.navajo.expression.api.Function;

import java.security.SecureRandom;

public class CreateUUID extends Function {
	private static SecureRandom random = new SecureRandom();

	private static byte[] hexStringToByteArray(String str) {
		// Colons and spaces are removed and the rest is read in digit pairs, so "18:A8:5E" gives
		// the bytes 18, A8 and 5E.
		str = str.replaceAll(":", "").replaceAll(" ", "").trim();
		int len = str.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + (Character.digit(str.charAt(i + 1), 16)));
		}
		return data;
	}

	private static byte[] prepend(byte[] a, int total) {
		byte[] prepend = new byte[total];
		// Right-aligns the bytes in a zeroed array, so three bytes land at indices 13 to 15; more
		// than total bytes gives a negative offset and arraycopy throws.
		System.arraycopy(a, 0, prepend, total - a.length, a.length);
		return prepend;
	}

	private static String formatUUID(byte[] uuid) {
		if (uuid.length != 16) {
			throw new RuntimeException("Invalid UUID: " + uuid);
		}
		final StringBuilder builder = new StringBuilder(uuid.length * 2);
		int index = 0;
		for (final byte b : uuid) {
			// Dashes before bytes 4, 6, 8 and 10 split the 16 bytes as 4-2-2-2-6, which is
			// 8-4-4-4-12 hex digits.
			if (index == 4 || index == 6 || index == 8 || index == 10) {
				builder.append("-");
			}
			builder.append(String.format("%02x", b).toUpperCase());
			index++;
		}
		return builder.toString();
	}

	@Override
	public String remarks() {
		return "Creates a full 128 from a partial id or a random uuid if no arguments are supplied";
	}

	@Override
	public Object evaluate() {
		if (getOperandValues().size() > 0) {
			String id = getStringOperand(0);
			return formatUUID(prepend(hexStringToByteArray(id), 16));
		}
		byte[] randomUuid = new byte[16];
		random.nextBytes(randomUuid);
		return formatUUID(randomUuid);
	}
	
	public static void main(String []args) {
		CreateUUID uuid = new CreateUUID();
		uuid.reset();
				System.err.println(uuid.evaluate());
	}
}
