/*
 * Implements a B-tree page whose header stores a key type code, a value type code and a flags byte
 * after the inherited linked-page header, with entries packed from HEADER_SIZE up to m_reservePos.
 * Leaf pages hold length-prefixed key/value entries scanned in order, and index pages hold child
 * page ids separated by keys. Lookups start at any page: index pages descend through
 * findChildPage, and leaf pages search their entries, spilling over to the next linked page when
 * the key lies past the end. The shared m_pos cursor is moved by every search, so a caller must
 * not rely on its position after any other call.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv1.value.OldStringValue;
import com.fenvedex.conv1.value.OldValue;

import java.util.ArrayList;

public class OldBTreePage extends OldLinkedPage {
	/**
	 * Start of this page's own header; bytes below it belong to the inherited page header.
	 */
	protected static final int POS = 12;

	private static final int KEY_TYPE_CODE_OFFSET = POS + 0;
	private static final int VALUE_TYPE_CODE_OFFSET = POS + 1;
	private static final int FLAGS_OFFSET = POS + 2;
	protected static final int HEADER_SIZE = POS + 3;

	protected OldBTreePage m_parent;
	
	/**
	 * Reusable decoder for keys of this page's type; lookups read into it and return it, so each
	 * result is overwritten by the next read.
	 */
	protected OldValue m_keyDelegate;
	protected OldValue m_valueDelegate;
	protected boolean m_isIndex;
	protected boolean m_isUnique;

	@Override
	protected void init() {
		super.init();
		// An empty page has its reserve position right after the header. Entries always occupy
		// [HEADER_SIZE, m_reservePos).
		m_reservePos = HEADER_SIZE;
		m_isUnique = false;
		m_isIndex = false;
		// The byte is cleared as well as the fields, so that postRead on a reloaded page restores
		// the same false values.
		m_data[FLAGS_OFFSET] = 0;
	}

	@Override
	protected void postRead() {
		super.postRead();
		// The delegates are rebuilt from the stored type codes, so a page read from disk can
		// decode entries without setKeyValueTypes being called.
		initKeyAndValueDelegates();
		final byte flags = m_data[FLAGS_OFFSET];
		// Bit 0x01 marks an index page and bit 0x02 a unique page; setIndexPage and setUnique
		// write the same bits.
		m_isIndex = (flags & 0x01) != 0;
		m_isUnique = (flags & 0x02) != 0;
	}

	/* package */void initKeyAndValueDelegates() {
		m_keyDelegate = OldValue.constructValue(m_data[KEY_TYPE_CODE_OFFSET]);
		m_valueDelegate = OldValue.constructValue(m_data[VALUE_TYPE_CODE_OFFSET]);
	}

	public void setKeyValueTypes(final OldValue keyDelegate,
			final OldValue valueDelegate) {
		// The type codes are stored as single bytes, so each must fit in a byte to survive a
		// reload.
		m_data[KEY_TYPE_CODE_OFFSET] = (byte)keyDelegate.getTypeCode();
		m_keyDelegate = keyDelegate;
		m_data[VALUE_TYPE_CODE_OFFSET] = (byte)valueDelegate.getTypeCode();
		m_valueDelegate = valueDelegate;
	}

	public final void setIndexPage(final boolean isIndex) {
		m_isIndex = isIndex;
		if (isIndex) {
			m_data[FLAGS_OFFSET] |= 0x01;
		} else {
			m_data[FLAGS_OFFSET] &= ~0x01;
		}
	}

	public void setUnique(final boolean isUnique) {
		m_isUnique = isUnique;
		if (isUnique) {
			m_data[FLAGS_OFFSET] |= 0x02;
		} else {
			m_data[FLAGS_OFFSET] &= ~0x02;
		}
	}

	public final OldValue getKeyDelegate() {
		return m_keyDelegate;
	}

	public final OldValue getValueDelegate() {
		return m_valueDelegate;
	}

	/**
	 * Returns the value delegate filled from the matching entry, or null on a miss. When exact is
	 * false it instead returns the first entry after the key and also reads that entry's key into
	 * keyValue, overwriting the caller's key.
	 */
	public Object retrieveFirstValue(final OldValue keyValue,
			final boolean exact) {
		if (m_isIndex) {
			final OldBTreePage childPage = findChildPage(keyValue, null);			
			return childPage.retrieveFirstValue(keyValue, exact);
		} else {
			// Find the key position
			int pos = findKey(keyValue);

			if (pos < 0) {
				// For example, a key that sorts before the entry at offset 40 makes findKey return
				// ~40, which is -41, and this turns it back into 40.
				pos = ~pos; // Convert to insertion position
			} else {
				m_valueDelegate.readIndexKey(this);
				return m_valueDelegate;
			}

			// An insertion point at the end means every key here is smaller, so the search moves
			// on to the next linked page and returns null when none exists.
			if (pos >= m_reservePos) {
				// Open next page and perform search on it
				final OldBTreePage nextPage = (OldBTreePage) openNextPage(true);
				return (nextPage != null) ? nextPage.retrieveFirstValue(
						keyValue, exact) : null;
			}

			if (exact) {
				return null;
			}

			m_pos = pos;
			skipShortLength();
			keyValue.readIndexKey(this);
			m_valueDelegate.readIndexKey(this);
			return m_valueDelegate;
		}
	}

	public static interface KeySelector {
		Boolean isValidKey();
	}

	/**
	 * Reads every key of the tree, starting at the leftmost leaf and following the next-page
	 * links. The key delegate must be an OldStringValue, and keys come back in page and entry
	 * order.
	 */
	public String[] getAllStringKeys() {
		final OldStringValue key = (OldStringValue)m_keyDelegate;
		final ArrayList result = new ArrayList(64);
		OldBTreePage page = getFirstDataPage();
		
		
		do {
			int pos = HEADER_SIZE;
			final int reservePos = page.m_reservePos;
			while (pos < reservePos) {
				page.m_pos = pos;
				// Each entry begins with its total length, so pos jumps to the next entry before
				// the key is decoded.
				pos += page.readShortLength();
				key.readIndexKey(page);

				 result.add(key.get());
			}
			page = (OldBTreePage) page.openNextPage(true);
		} while (page != null);	
		return (String[]) result.toArray(new String[result.size()]);
	}
	

	/**
	 * Scans the entries linearly and stops at the first key not smaller than keyValue. It returns
	 * that entry's offset on a match and otherwise the bitwise complement of the insertion offset.
	 * A null key selects the first entry, or the complemented header offset when the page is
	 * empty.
	 */
	private int findKey(final OldValue keyValue) {
		if (keyValue == null) {
			return (m_reservePos == HEADER_SIZE) ? ~HEADER_SIZE : HEADER_SIZE;
		}
		final int reservePos = m_reservePos;
		m_pos = HEADER_SIZE;
		while (m_pos < reservePos) {
			final int pos = m_pos;
			final int next = pos + readShortLength();
			final int res = keyValue.compare(this);
			if (res <= 0) {
				return (res == 0) ? pos : ~pos;
			}
			m_pos = next;
		}
		return ~reservePos;
	}

	
	protected final int findValue(final OldValue keyValue, final int pos,
			final OldValue valueSearch) {
		m_pos = pos;
		final int next = pos + readShortLength();
		keyValue.skipIndexKey(this);
		return valueSearch.search(this, next);
	}

	/**
	 * Walks the child pointers left to right and advances past every separator that the key is not
	 * below. On a tie, valueSearch decides for separators that also carry a value. The last child
	 * is chosen when the pointers run past m_reservePos.
	 */
	protected final OldBTreePage findChildPage(final OldValue value, final OldValue valueSearch) {
		int pos = HEADER_SIZE;
		final int reservePos = m_reservePos;
		m_pos = pos;
		while (true) {
			final int childPos = m_pos;
			skipCompressedUNum2();
			if ((pos = m_pos) >= reservePos) {
				m_pos = childPos; // (point to compact uint)
				break;
			}
			// A zero flag byte marks a separator holding only a key; a non-zero byte marks one
			// whose key is followed by a value.
			if (readByte() == 0) {
				if (value.compare(this) >= 0) {
					continue;
				}
				m_pos = childPos; // (point to compact uint)
				break;
			} else {
				final int res = value.compare(this);
				if (res > 0) {
					m_valueDelegate.skipIndexKey(this);
					continue;
				}
				if (res >= 0 && valueSearch != null
						&& valueSearch.compare(this) >= 0) {
					continue;
				}
				m_pos = childPos; // (point to compact uint)
				break;
			}
		}
		final int childPageId = readCompressedUInt2();
		final OldBTreePage result = (OldBTreePage)m_dataStore.openPage(childPageId);
		result.m_parent = this;
		// Leaves the cursor just after the chosen child pointer, at the separator that follows it.
		m_pos = pos;
		return result;
	}

	public OldBTreePage getFirstDataPage() {
		// Reads the index bit from the flags byte and follows the first child pointer at each
		// index level down to the leftmost leaf.
		if ((m_data[FLAGS_OFFSET] & 0x01) == 0) {
			return this;
		} else {
			m_pos = HEADER_SIZE;			
			final int firstPageId = readCompressedUInt2();
			final OldBTreePage firstChild = (OldBTreePage)m_dataStore.openPage(firstPageId);
			return firstChild.getFirstDataPage();
		}
	}

	/**
	 * The destination must hold at least m_reservePos - HEADER_SIZE bytes; the header itself is
	 * not copied.
	 */
	public final int copyDataTo(final byte[] data) {
		final int length = m_reservePos - HEADER_SIZE;
		System.arraycopy(m_data, HEADER_SIZE, data, 0, length);
		return length;
	}
}
