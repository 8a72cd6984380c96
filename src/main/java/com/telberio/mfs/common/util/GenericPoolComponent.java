/*
 * Holds one pooled value of T with its id and the GenericPool that issued it, so close can give it
 * back.
 */
package com.telberio.mfs.common.util;

import org.apache.log4j.Logger;

public class GenericPoolComponent<T> {
	private static Logger log = Logger.getLogger(GenericPoolComponent.class);

	private long id = 0;
	private T componentValue = null;
	private GenericPool<T> pool = null;

	public long getId() {
		return id;
	}

	public T getComponentValue() {
		return componentValue;
	}

	/**
	 * Leaves pool null, so close on such a component fails inside the try and only logs the
	 * exception.
	 */
	public GenericPoolComponent(long id) {
		super();
		this.id = id;
	}

	public GenericPoolComponent(GenericPool<T> pool, long id, T value) {
		super();
		this.pool = pool;
		this.id = id;
		this.componentValue = value;
	}

	public void close() {
		try {
			pool.closePoolComponent(this);
		} catch (Exception e) {
			log.error(e);
		}
	}
}
