/*
 * Round-trips every supported field type through MsgData in both byte orders, and checks that an
 * unsupported type fails. Each message lists its fields by name and byte width; the list order
 * sets the wire layout, and the widths add up to getMsgByteLength.
 */
package com.telberio.mfs.common.net.data;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MsgDataTest {

	public static class AllTypesMsg extends MsgData {
		private byte b;
		private short s;
		private int i;
		private long l;
		private float f;
		private double d;
		private char c;
		private String str = "";
		private byte[] raw = new byte[3];

		public byte getB() { return b; }
		public void setB(byte b) { this.b = b; }
		public short getS() { return s; }
		public void setS(short s) { this.s = s; }
		public int getI() { return i; }
		public void setI(int i) { this.i = i; }
		public long getL() { return l; }
		public void setL(long l) { this.l = l; }
		public float getF() { return f; }
		public void setF(float f) { this.f = f; }
		public double getD() { return d; }
		public void setD(double d) { this.d = d; }
		public char getC() { return c; }
		public void setC(char c) { this.c = c; }
		public String getStr() { return str; }
		public void setStr(String str) { this.str = str; }
		public byte[] getRaw() { return raw; }
		public void setRaw(byte[] raw) { this.raw = raw; }

		@Override
		protected List<MsgFieldType> getFieldTypes() {
			// Widths sum to 1+2+4+8+4+8+1+12+3 = 43, the length asserted below; str must fit in 12
			// bytes and raw in exactly 3.
			return Arrays.asList(new MsgFieldType("b", 1), new MsgFieldType("s", 2), new MsgFieldType("i", 4),
					new MsgFieldType("l", 8), new MsgFieldType("f", 4), new MsgFieldType("d", 8),
					new MsgFieldType("c", 1), new MsgFieldType("str", 12), new MsgFieldType("raw", 3));
		}
	}

	public static class BooleanMsg extends MsgData {
		private boolean flag;

		public boolean isFlag() { return flag; }
		public void setFlag(boolean flag) { this.flag = flag; }

		@Override
		protected List<MsgFieldType> getFieldTypes() {
			// A boolean field has no supported encoding, so writing this message must throw.
			return Arrays.asList(new MsgFieldType("flag", 1));
		}
	}

	@Test
	public void roundTripInBothByteOrders() throws Exception {
		// Writer and reader use the same byte order in each pass.
		for (boolean littleEndian : new boolean[] { true, false }) {
			AllTypesMsg msg = new AllTypesMsg();
			msg.setLittleEndian(littleEndian);
			msg.setB((byte) -5);
			msg.setS((short) -1234);
			msg.setI(0x01020304);
			msg.setL(-1234567890123L);
			msg.setF(1.5f);
			msg.setD(-2.25);
			msg.setC('Z');
			msg.setStr("日本語");
			msg.setRaw(new byte[] { 7, 8, 9 });
			assertEquals(43, msg.getMsgByteLength());

			byte[] buffer = new byte[50];
			// Written at offset 3 so a layout that ignores the offset would fail.
			msg.writeDataToBuffer(buffer, 3);
			// The int follows b (1 byte) and s (2 bytes), so it sits at 3+3 = 6 through 9; its
			// byte order shows the endianness directly.
			byte[] intBytes = Arrays.copyOfRange(buffer, 6, 10);
			assertArrayEquals(littleEndian ? new byte[] { 4, 3, 2, 1 } : new byte[] { 1, 2, 3, 4 }, intBytes);

			AllTypesMsg read = new AllTypesMsg();
			read.setLittleEndian(littleEndian);
			read.loadDataFromBuffer(buffer, 3);
			assertEquals(-5, read.getB());
			assertEquals(-1234, read.getS());
			assertEquals(0x01020304, read.getI());
			assertEquals(-1234567890123L, read.getL());
			assertEquals(1.5f, read.getF(), 0);
			assertEquals(-2.25, read.getD(), 0);
			assertEquals('Z', read.getC());
			assertEquals("日本語", read.getStr());
			assertArrayEquals(new byte[] { 7, 8, 9 }, read.getRaw());
		}
	}

	@Test(expected = RuntimeException.class)
	public void unsupportedTypeThrows() throws Exception {
		new BooleanMsg().writeDataToBuffer(new byte[4], 0);
	}
}
