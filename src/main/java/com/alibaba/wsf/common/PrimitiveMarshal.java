/*
 * Converts boxed primitives, Strings and byte arrays to and from byte arrays. Numbers are written
 * big-endian, most significant byte first, and floats and doubles travel as their IEEE bit
 * patterns through the int and long helpers. marshal and unmarshal pick a type with matching
 * if-chains, so a type added to one must be added to the other with the same byte layout. Null
 * input gives null output in both directions.
 */
package com.alibaba.wsf.common;

import java.io.IOException;

/**
 * WSF primitive type marshal util
 */
public class PrimitiveMarshal {
	static byte[] doubleToBytes(double val) {
		return longToBytes(Double.doubleToLongBits(val));
	}

	static double bytesToDouble(byte[] bytes) {
		return Double.longBitsToDouble(bytesToLong(bytes));
	}

	static byte[] floatToBytes(float val) {
		return intToBytes(Float.floatToIntBits(val));
	}

	static float bytesToFloat(byte[] bytes) {
		return Float.intBitsToFloat(bytesToInt(bytes));
	}

	static byte[] intToBytes(int val) {
		byte[] ival = new byte[4];
		for (int i = 3; i >= 0; i--) {
			// For i from 3 down to 0, index 3-i gets bits i*8 to i*8+7, so 0x01020304 becomes {1,
			// 2, 3, 4}.
			ival[3 - i] = (byte) (val >>> i * 8);
		}
		return ival;
	}

	public static int bytesToInt(byte[] bytes) {
		// Bytes are sign-extended when promoted to int, so each shifted byte is masked to drop the
		// extra high bits: byte 0x80 at index 1 shifts to 0xFF800000 and the mask leaves
		// 0x00800000. Only the first four bytes are read, and a shorter array throws
		// ArrayIndexOutOfBoundsException.
		int ret = bytes[0] << 24 & 0xff000000 | bytes[1] << 16 & 0xff0000 | bytes[2] << 8 & 0xff00;
		return bytes[3] & 0xff | ret;
	}

	static byte[] longToBytes(long val) {
		byte[] ival = new byte[8];
		for (int i = 7; i >= 0; i--) {
			ival[7 - i] = (byte) (val >>> i * 8);
		}
		return ival;
	}

	static long bytesToLong(byte[] bytes) {
		// Each byte is cast to long before shifting, so shifts of 32 and more keep their bits, and
		// the same masks remove sign extension.
		return (long) bytes[0] << 56 & 0xff00000000000000L | (long) bytes[1] << 48 & 0xff000000000000L
				| (long) bytes[2] << 40 & 0xff0000000000L | (long) bytes[3] << 32 & 0xff00000000L
				| (long) bytes[4] << 24 & 0xff000000L | (long) bytes[5] << 16 & 0xff0000L
				| (long) bytes[6] << 8 & 0xff00L | bytes[7] & 0xffL;
	}

	static byte[] charToBytes(char val) {
		byte[] ival = new byte[2];
		for (int i = 1; i >= 0; i--) {
			ival[1 - i] = (byte) (val >>> i * 8);
		}
		return ival;
	}

	static char bytesToChar(byte[] bytes) {
		// Two bytes, big-endian, masked as in bytesToInt; {0x00, 0x41} gives 'A'.
		return (char) ((bytes[0] << 8 & 0xff00) | (bytes[1] & 0xff));
	}

	public static byte[] marshal(Object obj) throws IOException {
		byte[] ret = null;
		if (null == obj) {
			return ret;
		}

		Class<?> clazz = obj.getClass();
		if (clazz.equals(Boolean.TYPE) || clazz.equals(Boolean.class)) {
			// true becomes {1} and false becomes {0}.
			ret = new byte[] { (byte) (((Boolean)obj).booleanValue() ? 1 : 0) };
		} else if (clazz.equals(Character.TYPE) || clazz.equals(Character.class)) {
			ret = charToBytes(((Character)obj).charValue());
		} else if (clazz.equals(Double.TYPE) || clazz.equals(Double.class)) {
			ret = doubleToBytes(((Double)obj).doubleValue());
		} else if (clazz.equals(Float.TYPE) || clazz.equals(Float.class)) {
			ret = floatToBytes(((Float)obj).floatValue());
		} else if (clazz.equals(Integer.TYPE) || clazz.equals(Integer.class)) {
			ret = intToBytes(((Integer)obj).intValue());
		} else if (clazz.equals(Long.TYPE) || clazz.equals(Long.class)) {
			ret = longToBytes(((Long)obj).longValue());
		} else if (clazz.equals(byte[].class)) {
			// The same array is returned, not a copy, so later changes to it show in the result.
			ret = (byte[]) obj;
		} else if (clazz.equals(String.class)) {
			ret = ((String) obj).getBytes("UTF-8");
		} else {
			// Any other class, Short and Byte included, is rejected.
			throw new UnsupportedOperationException(
					"PrimitiveMarshal could only handle primitive type or String or byte[] , input type is " + clazz);
		}

		return ret;
	}

	@SuppressWarnings("unchecked")
	public static <R> R unmarshal(byte[] data, Class<R> clazz) throws IOException {
		Object ret = null;
		if (null == data) {
			return (R)ret;
		}

		if (clazz.equals(Boolean.TYPE) || clazz.equals(Boolean.class)) {
			// Only the first byte is read, and only the value 1 gives true. An empty array throws.
			ret = Boolean.valueOf((data[0] == (byte) 1));
		} else if (clazz.equals(Character.TYPE) || clazz.equals(Character.class)) {
			ret = Character.valueOf(bytesToChar(data));
		} else if (clazz.equals(Double.TYPE) || clazz.equals(Double.class)) {
			ret = Double.valueOf(bytesToDouble(data));
		} else if (clazz.equals(Float.TYPE) || clazz.equals(Float.class)) {
			ret = Float.valueOf(bytesToFloat(data));
		} else if (clazz.equals(Integer.TYPE) || clazz.equals(Integer.class)) {
			ret = Integer.valueOf(bytesToInt(data));
		} else if (clazz.equals(Long.TYPE) || clazz.equals(Long.class)) {
			ret = Long.valueOf(bytesToLong(data));
		} else if (clazz.equals(byte[].class)) {
			// The input array itself is returned.
			ret = data;
		} else if (clazz.equals(String.class)) {
			ret = new String(data, "UTF-8");
		} else {
			throw new UnsupportedOperationException(
					"PrimitiveMarshal could only handle primitive type or String or byte[] , input type is " + clazz);
		}

		return (R)ret;
	}

}
