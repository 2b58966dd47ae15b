/*
 * HashMap whose add returns the map itself, so entries can be chained and the result written as
 * JSON text, as Config does for the device description.
 */
package com.nortavia.utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 可链式添加的HashMap
 * 
 * @param <K>
 * @param <V>
 */
public class HMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public HMap() {
		super();
	}

	public HMap(int size) {
		super(size);
	}

	public static HMap init() {
		return new HMap();
	}

	public static HMap init(int size) {
		return new HMap(size);
	}

	public HMap<K, V> add(K k, V v) {
		put(k, v);
		return this;
	}

	/**
	 * The map as JSON object text.
	 */
	public String toJson() {
		return new JSONObject(this).toString();
	}
}
