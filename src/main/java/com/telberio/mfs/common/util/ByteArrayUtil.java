/*
 * Reads and writes fixed-width numbers and fixed-length strings at absolute offsets inside
 * caller-owned byte arrays, in either byte order. Each numeric method wraps the array in a new
 * ByteBuffer and uses its indexed put or get, so the array is read or changed directly and no
 * position or order carries over between calls. Strings are written zero-padded to a set width and
 * read back with trailing zeros dropped, so the two string methods pair up when given the same
 * encoding and width.
 */
package com.telberio.mfs.common.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * byte配列へのコピー、数値と文字列の書き込み・読み取り。
 * */
public class ByteArrayUtil {

	public static void copyByteArray(byte[] src, int srcOffset, byte[] dest, int destOffset, int len) {
		// If either range runs past its array, this throws and copies nothing.
		System.arraycopy(src, srcOffset, dest, destOffset, len);
	}

	/**
	 * 同じバッファ内でlenバイトをfromIndexからtoIndexへ移動する。範囲が重なってもよい。
	 * */
	public static void moveUpData(byte[] buffer, int fromIndex, int toIndex, int len) {
		System.arraycopy(buffer, fromIndex, buffer, toIndex, len);
	}

	public static void setValueToByteArrayLittleEndian(short value, byte[] buffer, int index) {
		// Little endian puts the low byte first: 0x0102 at index 0 gives buffer[0]=0x02 and
		// buffer[1]=0x01. An index that leaves fewer than 2 bytes throws
		// IndexOutOfBoundsException.
		ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).putShort(index, value);
	}

	public static void setValueToByteArrayLittleEndian(int value, byte[] buffer, int index) {
		ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).putInt(index, value);
	}

	public static void setValueToByteArrayLittleEndian(long value, byte[] buffer, int index) {
		ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).putLong(index, value);
	}

	public static void setValueToByteArrayBigEndian(short value, byte[] buffer, int index) {
		ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).putShort(index, value);
	}

	public static void setValueToByteArrayBigEndian(int value, byte[] buffer, int index) {
		// Big endian puts the high byte first, so 0x01020304 lands as 01 02 03 04.
		ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).putInt(index, value);
	}

	public static void setValueToByteArrayBigEndian(long value, byte[] buffer, int index) {
		ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).putLong(index, value);
	}

	public static short getShortValueFromByteArrayLittleEndian(byte[] buffer, int index) {
		return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort(index);
	}

	public static int getIntValueFromByteArrayLittleEndian(byte[] buffer, int index) {
		return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(index);
	}

	public static long getLongValueFromByteArrayLittleEndian(byte[] buffer, int index) {
		return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getLong(index);
	}

	public static short getShortValueFromByteArrayBigEndian(byte[] buffer, int index) {
		return ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).getShort(index);
	}

	public static int getIntValueFromByteArrayBigEndian(byte[] buffer, int index) {
		return ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).getInt(index);
	}

	public static long getLongValueFromByteArrayBigEndian(byte[] buffer, int index) {
		return ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).getLong(index);
	}

	/**
	 * 文字列を固定長byteLengthで書き込む。短い場合は0で埋め、長い場合はbyteLengthで切る。
	 * */
	public static void setStringToByteArray(String value, String encoding, int byteLength, byte[] buffer, int index)
			throws UnsupportedEncodingException {
		byte[] bytes = value.getBytes(encoding);
		// Bytes beyond byteLength are dropped. For example, "AB" in US-ASCII with byteLength 4
		// copies 2 bytes and zeroes the other 2.
		int len = Math.min(bytes.length, byteLength);
		System.arraycopy(bytes, 0, buffer, index, len);
		Arrays.fill(buffer, index + len, index + byteLength, (byte) 0);
	}

	/**
	 * 固定長byteLengthの文字列を読み取る。末尾の0埋めは除く。
	 * */
	public static String getStringFromByteArray(String encoding, int byteLength, byte[] buffer, int index)
			throws UnsupportedEncodingException {
		int len = byteLength;
		// Scanning backward from the field's last byte strips the padding. An all-zero field or a
		// byteLength of 0 gives an empty string.
		while (len > 0 && buffer[index + len - 1] == 0) {
			len--;
		}
		return new String(buffer, index, len, encoding);
	}
}
