package com.telberio.mfs.common.util;

import static org.junit.Assert.*;

import com.telberio.mfs.common.util.rc5.RC5KeyContext;

import java.math.BigInteger;

import org.junit.Test;

public class UtilTest {

	@Test
	public void bufferPoolLimitsAndReuse() {
		BufferPool pool = new BufferPool("test", 1, 2, 8);
		BufferPoolComponent first = pool.getPoolComponent();
		assertNotNull(pool.getPoolComponent());
		assertNull(pool.getPoolComponent());
		first.getBuffer()[0] = 42;
		first.close();
		BufferPoolComponent again = pool.getPoolComponent();
		assertNotNull(again);
		assertArrayEquals(new byte[8], again.getBuffer());
	}

	@Test
	public void genericPoolLimitsAndReuse() throws Exception {
		// Same limit for the generic pool, whose components are built from the class given.
		GenericPool<StringBuilder> pool = new GenericPool<StringBuilder>(1, 2, StringBuilder.class);
		GenericPoolComponent<StringBuilder> first = pool.getPoolComponent();
		assertTrue(first.getComponentValue() instanceof StringBuilder);
		assertNotNull(pool.getPoolComponent());
		assertNull(pool.getPoolComponent());
		first.close();
		assertNotNull(pool.getPoolComponent());
	}

	@Test
	public void md5OfAbc() throws Exception {
		// BigInteger with sign 1 reads the digest as unsigned, and %032x keeps leading zeros so
		// all 32 hex digits appear.
		assertEquals("900150983cd24fb0d6963f7d28e17f72",
				String.format("%032x", new BigInteger(1, MD5Util.MD5("abc".getBytes("US-ASCII")))));
	}

	@Test
	public void rc5KeyScheduleGivesPublishedCipherText() {
		int rounds = 12;
		int[] s = new RC5KeyContext(new byte[16], rounds).getKey();
		int a = s[0];
		int b = s[1];
		// RC5 rounds on a zero block computed by hand: a and b start as S[0] and S[1], then each
		// round xors, rotates by the other word and adds the next subkey pair, so the schedule
		// must hold 2*rounds+2 words.
		for (int i = 1; i <= rounds; i++) {
			a = Integer.rotateLeft(a ^ b, b) + s[2 * i];
			b = Integer.rotateLeft(b ^ a, a) + s[2 * i + 1];
		}
		assertEquals(0xEEDBA521, a);
		assertEquals(0x6D8F4B15, b);
	}
}
