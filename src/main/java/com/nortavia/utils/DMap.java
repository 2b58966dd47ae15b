/*
 * Keeps keys in a list beside a HashMap, so keys() gives insertion order and get() a hash lookup.
 * A key put twice is listed twice and keeps its last value, so size() counts puts.
 */
package com.nortavia.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 保持插入顺序的映射
 * 
 * @param <K>
 * @param <V>
 */
public class DMap<K, V> {

	public static DMap init() {
		return new DMap();
	}

	List<K> list = new ArrayList<K>();
	Map<K, V> map = new HashMap<K, V>();

	public DMap put(K o, V obj) {
		list.add(o);
		map.put(o, obj);
		return this;
	}

	public List<K> keys() {
		return list;
	}

	public V get(K o) {
		return map.get(o);
	}

	public int size() {
		return list.size();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
