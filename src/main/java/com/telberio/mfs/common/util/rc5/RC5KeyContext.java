/*
 * Expands raw key bytes into an RC5 key table of round * 2 + 2 ints, 34 at the default 16 rounds.
 * The constructors that take only a round count leave the table zero until updateKey is called,
 * and each call overwrites it in place.
 */
package com.telberio.mfs.common.util.rc5;

import com.telberio.mfs.common.util.BitUtil;

public class RC5KeyContext {
	private int[] key = null;

	private int round;

	public int[] getKey() {
		return key;
	}

	public int getRound() {
		return round;
	}

	public RC5KeyContext() {
		super();
		this.round = 16;
		key = new int[this.round * 2 + 2];
	}

	public RC5KeyContext(int round) {
		super();
		this.round = round;
		key = new int[this.round * 2 + 2];
	}

	public RC5KeyContext(final byte[] keyContent) {
		super();
		this.round = 16;
		key = new int[this.round * 2 + 2];
		updateKey(keyContent);
	}

	public RC5KeyContext(final byte[] keyContent, int round) {
		super();
		this.round = round;
		key = new int[this.round * 2 + 2];
		updateKey(keyContent);
	}

	public void updateKey(final byte[] keyContent) {
		int keylen = keyContent.length;
		int xk_len = round * 2 + 2;
		int pk_len = keylen / 4;
		if ((keylen % 4) != 0)
			pk_len++;
		int[] pk = new int[pk_len];
		// Pads the key with zero bytes to a whole number of 4-byte words; for example, a 10-byte
		// key gives pk_len 3 with two zero bytes appended.
		byte[] cp = new byte[pk_len * 4];
		for (int i = 0; i < cp.length; i++) {
			if (i < keylen) {
				cp[i] = keyContent[i];
			} else {
				cp[i] = 0;
			}
		}
		int tmp = 0;
		for (int i = 0; i < pk_len; i++) {
			// Packs each group of four bytes big-endian; the masks drop the sign extension a
			// negative byte gets when shifted.
			tmp = (cp[(i * 4)] << 24) & 0xff000000;
			tmp |= (cp[(i * 4 + 1)] << 16) & 0x00ff0000;
			tmp |= (cp[(i * 4 + 2)] << 8) & 0x0000ff00;
			tmp |= (cp[(i * 4 + 3)]) & 0x000000ff;
			pk[i] = tmp;
		}

		// RC5 magic constants P32 and Q32
		key[0] = 0xb7e15163;
		for (int i = 1; i < xk_len; i++)
			key[i] = key[i - 1] + 0x9e3779b9;
		int num_steps;
		// Mixing runs three passes over the longer of the two arrays; for example, 16 rounds and a
		// 16-byte key give 3 * 34 = 102 steps.
		if (pk_len > xk_len) {
			num_steps = (3 * pk_len);
		} else {
			num_steps = (3 * xk_len);
		}
		int i, j, k;
		int A = 0, B = 0;
		for (i = k = j = 0; k < num_steps; k++) {
			A = key[i] = BitUtil.ROTL32(key[i] + A + B, 3);
			B = pk[j] = BitUtil.ROTL32(pk[j] + A + B, (A + B) & 31);
			i = ((i + 1) % (xk_len));
			j = ((j + 1) % (pk_len));
		}
	}
}
