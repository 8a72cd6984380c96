/*
 * Wraps one fixed-size byte array, allocated once at construction, with the id and owning pool it
 * was created with.
 */
package com.telberio.mfs.common.util;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class BufferPoolComponent {
	private static Logger log = Logger.getLogger(BufferPoolComponent.class);

	private BufferPool pool;
	private long id = 0;
	private byte[] buffer;
	private int bufferSize = 0;

	public long getId() {
		return id;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public BufferPoolComponent(BufferPool pool, long id, int bufferSize) {
		super();
		this.pool = pool;
		this.id = id;
		this.bufferSize = bufferSize;
		buffer = new byte[bufferSize];
	}

	public void clearBuffer() {
		Arrays.fill(buffer, (byte) 0);
	}

	/**
	 * Hands this component back to its pool, which zeroes the buffer; any exception is logged
	 * rather than thrown.
	 */
	public void close() {
		try {
			pool.closePoolComponent(this);
		} catch (Exception e) {
			log.error(e);
		}
	}
}
