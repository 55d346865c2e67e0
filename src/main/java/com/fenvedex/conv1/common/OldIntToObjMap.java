package com.fenvedex.conv1.common;

/**
 * A temporary implementation of an int map of arbitrary objects. Behaves as
 * {@link java.util.Hashtable}, but for ints.
 */
public final class OldIntToObjMap {

	/**
	 * Entries with the same bucket index form a chain through m_next.
	 */
	private static final class Entry {

		int m_key;
		Object m_value;
		Entry m_next; // Singly linked list of entries in the map

		Entry(int key, Object value) {
			m_key = key;
			m_value = value;
		}
	}

	Entry[] m_table;
	/* Number of components in the map: */
	private int m_count;
	/* The threshold above which we'll need to resize the map: */
	private int m_threshold;

	private float m_loadFactor;

	public OldIntToObjMap(int initCapacity, float loadFactor) {
		super();

		m_loadFactor = loadFactor;
		// e.g. capacity 11 and load factor 0.75 give a threshold of 8.
		m_threshold = (int) (initCapacity * m_loadFactor);
		m_table = new Entry[initCapacity];
	}

	public void put(int key, Object value) {

		if (m_count >= m_threshold) {
			// Enlarge the underlying array:
			resize((m_table.length << 1) + 1);
			// The retry resizes again while the threshold is still not above m_count; e.g.
			// capacity 0 grows 0 → 1 → 3 before inserting.
			put(key, value);

		} else {

			// Generate index value from key:
			int index = (key & 0x7fffffff) % m_table.length;

			// Putting an existing key replaces its value.
			for (Entry e = m_table[index]; e != null; e = e.m_next) {
				if (e.m_key == key) {
					e.m_value = value;
					return;
				}
			}
			Entry newEntry = new Entry(key, value);
			newEntry.m_next = m_table[index];
			m_table[index] = newEntry;
			m_count++;
		}
	}

	private void resize(int newLength) {

		Entry[] oldTable = m_table;
		int oldCapacity = oldTable.length;

		Entry[] newTable = new Entry[newLength];

		// Entries are relinked into the new table, not copied.
		m_threshold = (int) (newLength * m_loadFactor);
		m_table = newTable;

		/*
		 * Re-hash all entries:
		 */
		for (int i = oldCapacity; i-- > 0;) {

			for (Entry old = oldTable[i]; old != null;) {
				Entry e = old;
				old = old.m_next;

				int index = (e.m_key & 0x7fffffff) % newLength;
				e.m_next = newTable[index];
				newTable[index] = e;
			}
		}
	}

	public boolean remove(int key) {

		Entry[] table = m_table;
		// Masking the sign bit keeps the index non-negative for negative keys.
		int index = (key & 0x7fffffff) % m_table.length;
		Entry e = table[index];

		Entry prev = null;
		for (; e != null; e = e.m_next) {

			if (e.m_key == key) {
				// Found the key, remove it:
				m_count--;

				if (prev != null) {
					prev.m_next = e.m_next;
				} else {
					table[index] = e.m_next;
				}
				return true;
			}
			prev = e;
		}

		// Didn't find the key:
		return false;
	}

	/**
	 * Removes all of the mappings from this map. The map will be empty after
	 * this call returns.
	 */
	public void clear() {
		// The table length and threshold are kept.
		if (m_count > 0) {
			Entry[] table = m_table;
			for (int index = table.length; --index >= 0;) {
				table[index] = null;
			}
			m_count = 0;
		}
	}

	public Object get(int key) {

		Entry[] table = m_table;

		for (Entry e = table[(key & 0x7fffffff) % table.length]; e != null; e = e.m_next) {

			if (e.m_key == key) {
				return e.m_value;
			}
		}

		// Didn't find the key:
		return null;
	}

	/**
	 * Returns the number of key-value mappings in this map.
	 * 
	 * @return the number of key-value mappings in this map.
	 */
	public int size() {
		return m_count;
	}
}
