/*
 * Keeps a bounded set of fixed-size byte buffers, each wrapped in a BufferPoolComponent and held
 * in either an idle map or an in-use map keyed by its id. getPoolComponent moves a component from
 * idle to in-use, creating one on demand, and closePoolComponent zeroes it and moves it back. Both
 * methods, and releasePool, hold the same mutex, so the two maps change together.
 */
package com.telberio.mfs.common.util;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class BufferPool {
	public String get_poolName() {
		return _poolName;
	}

	private String _poolName = "";
	private int _initComponentCnt = 0;
	private int _maxComponentCnt = 0;
	private ConcurrentHashMap<Long, BufferPoolComponent> _compIdlePool = new ConcurrentHashMap<Long, BufferPoolComponent>();
	private ConcurrentHashMap<Long, BufferPoolComponent> _compInUsePool = new ConcurrentHashMap<Long, BufferPoolComponent>();
	/**
	 * Incremented before each new component is made, so starting from 1 the first id handed out is
	 * 2; once it reaches Long.MAX_VALUE it restarts at 1.
	 */
	private long _compIdSeqNo = 0;
	private int _compBuffSize = 0;

	private Object mutex = new Object();

	public BufferPool(String poolName, int initComponentCnt,
			int maxComponentCnt, int componentBuffSize) {
		super();
		this._poolName = poolName;
		this._initComponentCnt = initComponentCnt;
		this._maxComponentCnt = maxComponentCnt;
		this._compIdSeqNo = 1;
		this._compBuffSize = componentBuffSize;

		// 初期コンポーネント分生成
		for (int i = 0; i < _initComponentCnt; i++) {
			createCompIntoIdle();
		}

	}

	/**
	 * Takes no lock of its own; it is called from the constructor and from getPoolComponent while
	 * the mutex is held.
	 */
	private BufferPoolComponent createCompIntoIdle() {
		BufferPoolComponent comp = null;
		if (_compIdSeqNo == Long.MAX_VALUE) {
			_compIdSeqNo = 1;
		} else {
			_compIdSeqNo = _compIdSeqNo + 1;
		}
		comp = new BufferPoolComponent(this, _compIdSeqNo, _compBuffSize);
		_compIdlePool.put(comp.getId(), comp);
		return comp;
	}

	public void releasePool() {
		synchronized (mutex) {
			// プールの利用中コンポーネントをクリア
			Enumeration<BufferPoolComponent> enumPoolComp = _compInUsePool
					.elements();
			BufferPoolComponent poolComp = null;
			while (enumPoolComp.hasMoreElements()) {
				poolComp = enumPoolComp.nextElement();
				poolComp.clearBuffer();
			}
			_compInUsePool.clear();
			// プールの未利用コンポーネントをクリア
			enumPoolComp = _compIdlePool.elements();
			while (enumPoolComp.hasMoreElements()) {
				poolComp = enumPoolComp.nextElement();
				poolComp.clearBuffer();
			}
			_compIdlePool.clear();
		}
	}

	public BufferPoolComponent getPoolComponent() {
		// 同期開始
		synchronized (mutex) {
			// Returns null when nothing is idle and the idle plus in-use count already equals
			// _maxComponentCnt; otherwise one new component is added to idle so the lookup below
			// finds it.
			if (_compIdlePool.size() == 0) {
				if (_compIdlePool.size() + _compInUsePool.size() == _maxComponentCnt) {
					return null;
				} else {
					createCompIntoIdle();
				}
			}

			BufferPoolComponent poolComp = null;
			Enumeration<BufferPoolComponent> enumPoolComp = _compIdlePool
					.elements();
			if (enumPoolComp.hasMoreElements()) {
				poolComp = enumPoolComp.nextElement();
				_compInUsePool.put(poolComp.getId(), poolComp);
				_compIdlePool.remove(poolComp.getId());
				return poolComp;
			} else {
				return null;
			}
		}
	}

	public void closePoolComponent(BufferPoolComponent poolComp) {
		// 同期開始
		synchronized (mutex) {
			if (poolComp == null) {
				return;
			}
			poolComp.clearBuffer();
			_compInUsePool.remove(poolComp.getId());
			_compIdlePool.put(poolComp.getId(), poolComp);
		}
	}
}
