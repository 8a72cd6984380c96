/*
 * Rotates a 32-bit int left by delegating to Integer.rotateLeft.
 */
package com.telberio.mfs.common.util;

public class BitUtil {
	/**
	 * 32bit値を左にshiftビット回転する。shiftは0から31まで。
	 * */
	public static int ROTL32(int value, int shift) {
		return Integer.rotateLeft(value, shift);
	}
}
