/*
 * Pools instances of T created by reflection through valueType's no-argument constructor, tracking
 * each wrapper in an idle or an in-use map keyed by id. getPoolComponent hands out an idle
 * wrapper, creating one while the total is below _maxComponentCnt. closePoolComponent puts the
 * wrapper back unchanged, so a reused value keeps whatever state its last user left in it.
 */
package com.telberio.mfs.common.util;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class GenericPool<T> {
	private int _maxComponentCnt = 0;
	private ConcurrentHashMap<Long, GenericPoolComponent<T>> _compIdlePool = new ConcurrentHashMap<Long, GenericPoolComponent<T>>();
	private ConcurrentHashMap<Long, GenericPoolComponent<T>> _compInUsePool = new ConcurrentHashMap<Long, GenericPoolComponent<T>>();
	private long _compIdSeqNo = 0;

	private Object _mutex = new Object();
	private Class<T> valueType = null;

	public GenericPool(int initComponentCnt, int maxComponentCnt,
			Class<T> valueType) throws IllegalAccessException,
			InstantiationException {
		this.valueType = valueType;
		this._maxComponentCnt = maxComponentCnt;
		this._compIdSeqNo = 1;

		// 初期コンポーネント分生成
		for (int i = 0; i < initComponentCnt; i++) {
			// If T cannot be instantiated, the exception propagates out of the constructor and no
			// pool is returned.
			createCompIntoIdle();
		}

	}

	private GenericPoolComponent<T> createCompIntoIdle()
			throws IllegalAccessException, InstantiationException {
		GenericPoolComponent<T> comp = null;
		if (_compIdSeqNo == Long.MAX_VALUE) {
			_compIdSeqNo = 1;
		} else {
			_compIdSeqNo = _compIdSeqNo + 1;
		}
		comp = new GenericPoolComponent<T>(this, _compIdSeqNo,
				valueType.newInstance());
		_compIdlePool.put(comp.getId(), comp);
		return comp;
	}

	public void releasePool() {
		// 同期開始
		synchronized (_mutex) {
			// Only the maps are emptied; the pooled values themselves are not reset.
			_compInUsePool.clear();
			_compIdlePool.clear();
		}
	}

	public GenericPoolComponent<T> getPoolComponent()
			throws IllegalAccessException, InstantiationException {
		// 同期開始
		synchronized (_mutex) {
			if (_compIdlePool.size() == 0) {
				if (_compIdlePool.size() + _compInUsePool.size() == _maxComponentCnt) {
					return null;
				} else {
					createCompIntoIdle();
				}
			}
			GenericPoolComponent<T> comp = null;

			// Takes whichever idle entry the map's iterator yields first; no particular order of
			// ids is kept.
			Iterator<GenericPoolComponent<T>> iter = _compIdlePool.values()
					.iterator();
			if (iter.hasNext()) {
				comp = iter.next();
				_compInUsePool.put(comp.getId(), comp);
				_compIdlePool.remove(comp.getId());
				return comp;
			}
			return null;
		}
	}

	public void closePoolComponent(GenericPoolComponent<T> poolComp) {
		// 同期開始
		synchronized (_mutex) {
			if (poolComp == null) {
				return;
			}
			_compInUsePool.remove(poolComp.getId());
			_compIdlePool.put(poolComp.getId(), poolComp);
		}
	}
}
