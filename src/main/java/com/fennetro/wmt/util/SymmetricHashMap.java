/*
 * Holds two HashMaps side by side, mFwd from key to value and mBwd from value to key, and every
 * put updates both.
 */
package com.fennetro.wmt.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/*
 * This is like a HashMap, but it keeps a mapping of items and their keys in both
 * directions. So if you know the value, you also can get its key from getKey().
 * If two keys refer to the same value, it is always
 * the last one that "wins". For example, if you do these puts:
 * put("a","b");
 * put("c","b");
 * the result is that getKey("b") returns "c", not "a". 
 */

public class SymmetricHashMap<K,V> {
	private HashMap<K,V> mFwd;
	private HashMap<V,K> mBwd;
	
	public SymmetricHashMap() {
		mFwd = new HashMap<K,V>();
		mBwd = new HashMap<V,K>();
	}
	
	public Entry<K,V> put(K k, V v) {
    	// Example: put("a","b") then put("a","x") finds vPrev "b", which still leads back to "a".
    	// So "b" is removed from mBwd before "x" is mapped to "a".
    	V vPrev = mFwd.put(k, v);
    	// the key's old value no longer leads back to it
    	if (vPrev != null && !vPrev.equals(v) && k.equals(mBwd.get(vPrev))) {
    		mBwd.remove(vPrev);
    	}
    	// When another key already held v, the new key takes over mBwd, while mFwd keeps the old
    	// key's entry. So keySet can be larger than keys(), and values() can repeat a value.
    	K kPrev = mBwd.put(v, k);
    	// k is the key that previously had v, and v is the value that previously had k. Either is
    	// null when there was none.
    	return new Entry<K,V>(kPrev, vPrev);
	}

	public V get(K k) {
		return mFwd.get(k);
	}
	
	public K getKey(V v) {
		return mBwd.get(v);
	}
	
	/**
	 * These are views backed by the HashMaps, so they reflect later puts.
	 */
	public Set<K> keySet() {
		return mFwd.keySet();
	}
	
	//get a set of values which are used as keys by getKey()
	public Set<V> valueSet() {
		return mBwd.keySet();
	}
	
	//get a collection of keys (values of the inverted map, from valueSet)
	public Collection<K> keys() {
		return mBwd.values();
	}
	
	public Collection<V> values() {
		return mFwd.values();
	}
	
	/*
	 * contains one key and value, used to return the result of a put 
	 * operation
	 */
	public static class Entry<K, V> {
		public K k;
		public V v;
		
		public Entry(K k, V v) {
			this.k = k;
			this.v = v;
		}
		
		public Entry(Entry<K,V> e) {
			this(e.k, e.v);
		}
	}
	
}
