/*
 * Keeps 17 singly linked bucket chains picked from the key's hash. put prepends without looking
 * for an existing key, so a later format under the same name shadows the earlier one for get;
 * clear unlinks every chain.
 */
package com.fenlerel.format;

import com.fenlerel.debug.DebugLog;

// Hash table of formats keyed by name.

public class FormatTable {
	
	public FormatTable() {
		buckets = new Entry[NUM_BUCKETS];
	}
	
	public boolean put(String name, Format format) {
		Entry e = new Entry();
		e.value = format;
		e.key = name;
		int index = bucketIndex(e.key);
		e.next = buckets[index];
		buckets[index] = e;
		return true;
	}
	
	public Format get(String name) {
		int index = bucketIndex(name);
		for (Entry p = buckets[index]; p != null; p = p.next) {
			if (name.equals(p.key)) {
				return p.value;
			}
		}
		return null;
	}
	
	void clear() {
		for (int i = 0; i < NUM_BUCKETS; i++) {
			for (Entry p = buckets[i]; p != null; ) {
				Entry tmp = p;
				p = p.next;
				tmp.key = null;
				tmp.next = null;
			}
			buckets[i] = null;
		}
	}
	
	protected int bucketIndex(String key) {
		DebugLog.check(key != null);
		int code = key.hashCode();
		if (code < 0) {
			code = -code;
		}
		code %= NUM_BUCKETS;
		return code;
	}
	
	static class Entry {
		Entry next;
		String key;
		Format value;
	}
	
	static final int NUM_BUCKETS = 17;
	Entry[] buckets;
}
