package com.fenvedex.conv1.common;

/**
 * A buffer that connects a byte array with its current position and handles
 * different data types
 */
public class OldBuffer {

	// ---------------------------------------------------------------------
	// Constants:

	/** A marker value for a jump over an integer field */
	public final static byte JUMP_INT = -1;

	/** A marker value for a jump over a long field */
	public final static byte JUMP_LONG = -2;

	/** A marker value for a jump over a string field */
	public final static byte JUMP_STRING = -3;

	/** A marker value for a jump over a single field */
	public final static byte JUMP_OBJECT = -4;

	// ---------------------------------------------------------------------
	// Data Members:

	protected byte m_data[];

	/**
	 * Index of the next read or write. After writing it is also the end of the valid data, and
	 * makeSpace keeps only the bytes below it when it grows the array.
	 */
	protected volatile int m_pos;

	// ---------------------------------------------------------------------
	// Constructors:

	/**
	 * Create a new Buffer without a byte array; the array is expected to be
	 * set at a later point in time
	 */
	public OldBuffer() {
	}

	/**
	 * Create a new Buffer with a byte array of the specified size to serve as a
	 * buffer (into which more bytes can be written later on)
	 * 
	 * @param size
	 *            The initial size in bytes of the Buffer; this buffer will grow
	 *            automatically in size if necessary when writing to it
	 */
	public OldBuffer(int size) {
		m_data = new byte[size];
	}

	/**
	 * Define (the parts of) empty of full Buffer beforehand (e.g. when getting
	 * data from another method that uses a byte[] and an int)
	 * 
	 * @param data
	 *            The data in the buffer
	 * @param pos
	 *            The size of the buffer (i.e. the index at which buffer ends
	 *            (non-inclusive)
	 */
	public OldBuffer(byte[] data, int pos) {
		// pos marks the end of the data already present, so writes append after it; reads start
		// there until setPos or set moves it.
		m_data = data;
		m_pos = pos;
	}

	/** For internal use, to avoid creating too many Buffer objects */
	public final OldBuffer set(byte[] data, int pos) {
		m_data = data;
		m_pos = pos;
		return this;
	}

	// ---------------------------------------------------------------------
	// Data Operations:

	/** Replace the data bytes in the Buffer by a new data byte array */
	public final void set(byte[] data) {
		m_data = data;
		m_pos = 0;
	}

	/**
	 * Used when writing to a buffer; makes sure that there is room for at
	 * least size more bytes past the current position, by creating a new byte
	 * array (at least twice the size of the original) and copying everything
	 * from the original byte array to the new one
	 * <p>
	 * This method is NOT used for read-only (previously filled) buffers
	 */
	public void makeSpace(int size) {
		// m_data must already be set. Growth takes at least twice the length. For example, length
		// 16, position 14 and size 5 give a new length of 32, while size 40 gives 54.
		if (m_pos + size > m_data.length) {
			byte[] new_data = new byte[Math.max(m_data.length << 1, m_pos + size)];
			// Only the bytes below the current position are carried over; anything stored beyond
			// it is lost.
			System.arraycopy(m_data, 0, new_data, 0, Math.min(m_pos, m_data.length));
			m_data = new_data;
		}
	}

	/**
	 * Make sure that the buffer has enough space, and then move the bytes
	 * from `from_here` up to the current position `size` bytes forward, to be
	 * able to add further bytes at the position sent to this method
	 * 
	 * @param from_here
	 *            The position from which to move the bytes
	 * @param size
	 *            The space to be held for some new bytes at that point on
	 * @return The new position at the end of the data stored in the Buffer
	 */
	public final int prepareForInsert(int from_here, int size) {
		// The gap is reserved past the old end first, so the shift below stays inside the array.
		// from_here must not exceed the current position.
		makeSpace(size);
		// System.arraycopy copies overlapping ranges as if through a temporary array, so shifting
		// forward in place is correct. For example, position 10, from_here 4 and size 3 move bytes
		// 4..9 to 7..12, leave the position at 4 and return 13.
		System.arraycopy(m_data, from_here, m_data, from_here + size, m_pos - from_here);
		int new_pos = m_pos + size;
		m_pos = from_here;
		// After filling the gap, the caller restores the end with setPos(returned value).
		return new_pos;
	}

	/**
	 * Sets the current buffer to the new data byte array sent to this method
	 * and sets the position of the current buffer to 0
	 */
	public final void setData(byte[] data) {
		m_data = data;
		m_pos = 0;
	}

	/** Returns the data within the Buffer as a byte array by reference */
	public final byte[] getData() {
		return m_data;
	}

	/** The capacity of the underlying byte array */
	public int getLength() {
		return m_data.length;
	}

	/** Change the current position to `pos` - only needed on rare occasions */
	public final void setPos(int pos) {
		m_pos = pos;
	}

	/** Returns the current position in the buffer */
	public final int getPos() {
		return m_pos;
	}

	/** Moves forward by the given number of bytes */
	public final void skip(int size) {
		m_pos += size;
	}

	/** Peeks at the byte at the current position */
	public int peek() {
		// Does not advance the position.
		return m_data[m_pos];
	}

	/**
	 * Reads a length stored in one byte (non-negative values) or two bytes
	 * (inverted) from the current position
	 */
	public int readShortLength() {
		// A non-negative first byte is the whole length (0..127). A negative one starts a two-byte
		// big-endian ~length; e.g. 200 is stored as 0xFF 0x37, and ~((-1 << 8) + 0x37) = ~(-201) =
		// 200.
		byte b;
		if ((b = m_data[m_pos++]) >= 0) {
			return b;
		}
		return ~((b << 8) + (m_data[m_pos++] & 0xff));
	}

	// ---------------------------------------------------------------------
	// Data Operations: Boolean

	/** Stores a boolean with a byte as value */
	public final void writeBoolean(boolean flag) {
		writeByte(flag ? 1 : 0);
	}

	/** Reads a boolean value from the current position */
	public final boolean readBoolean() {
		// Any non-zero byte reads as true.
		return (readByte() != 0);
	}

	// ---------------------------------------------------------------------
	// Data Operations: Byte

	/** Writes a single byte at the end of the current buffer */
	public final void writeByte(int b) {
		makeSpace(1);
		m_data[m_pos++] = (byte) b;
	}

	/** Reads a single byte at the current position */
	public final byte readByte() {
		return m_data[m_pos++];
	}

	// ---------------------------------------------------------------------
	// Data Operations: Byte Arrays

	/** Stores a byte array at the end of the current buffer */
	public final void writeByteArray(final byte[] array) {
		int len = array.length;
		// Length prefix first, then the raw bytes; readByteArray reads in the same order.
		writeCompressedUInt(len);
		writeByteArray(array, 0, len);
	}

	/** Stores a byte array of the specified length at the end of the buffer */
	public final void writeByteArray(final byte[] array, int off, int len) {
		makeSpace(len);
		System.arraycopy(array, off, m_data, m_pos, len);
		m_pos += len;
	}

	/** Reads a byte array from the current position */
	public final byte[] readByteArray() {
		return readByteArray(null, readCompressedUInt());
	}

	/**
	 * Reads a byte array into the array instance sent to this method, which
	 * must be large enough to hold it
	 */
	public final int readByteArray(byte[] array) {
		int len = readCompressedUInt();
		// The helper returns a fresh array when array is null or shorter than len, so this throws
		// instead of leaving the data elsewhere.
		if (readByteArray(array, len) != array) {
			throw new RuntimeException("Internal Exception");
		}
		return len;
	}

	public final byte[] readByteArray(byte[] array, int len) {
		// A long enough array is reused and may be longer than len; only its first len bytes are
		// replaced.
		if (array == null || len > array.length) {
			array = new byte[len];
		}
		System.arraycopy(m_data, m_pos, array, 0, len);
		m_pos += len;
		return array;
	}

	/** Skips the byte array at the current position */
	public final void skipByteArray() {
		int len = readCompressedUInt();
		m_pos += len;
	}

	// ----------------------------------------
	// Data Operations: Short values

	/** Writes a short with two bytes at the end of the buffer */
	public final void writeShort(int v) {
		// Big-endian; only the low 16 bits of v are kept.
		writeByte(((v >>> 8) & 0xff));
		writeByte(((v) & 0xff));
	}

	/** Reads a short with two bytes at the current position */
	public final int readShort() {
		// The high byte is sign-extended, so the result is -32768..32767; readCompressedUInt2
		// relies on that sign to detect the long form.
		return ((readByte() << 8) + (readByte() & 0xff));
	}

	/** A utility method to allow writing short values without a Buffer */
	public static void writeShort(byte[] data, int offset, int value) {
		data[offset] = (byte) ((value >>> 8) & 0xff);
		data[offset + 1] = (byte) ((value) & 0xff);
	}

	/** A utility method to allow reading short values without a Buffer */
	public static short readShort(byte[] data, int offset) {
		return (short) ((data[offset++] << 8) + (data[offset] & 0xff));
	}

	// ---------------------------------------------------------------------
	// Data Operations: Character (2 bytes long)

	/** Writes a character (two bytes) at the end of the buffer */
	public final void writeChar(char ch) {
		writeByte(ch >>> 8);
		writeByte(ch & 0xff);
	}

	/** Reads a character (two bytes) from the current position */
	public final char readChar() {
		return (char) ((readByte() << 8) + (readByte() & 0xff));
	}

	// ----------------------------------------
	// Data Operations: Integer (4 bytes)

	/** Writes an int (four bytes) at the end of the buffer */
	public final void writeInt(int i) {
		writeByte(i >>> 24);
		writeByte((i >>> 16) & 0xff);
		writeByte((i >>> 8) & 0xff);
		writeByte(i & 0xff);
	}

	/** Reads an int (four bytes) from the current position */
	public final int readInt() {
		// Only the first byte keeps its sign; the other three are masked to 0..255.
		return (((((readByte() << 8) + (readByte() & 0xff)) << 8) + (readByte() & 0xff)) << 8)
				+ (readByte() & 0xff);
	}

	// ----------------------------------------
	// Data Operations: Compressed Integer

	/** Writes a signed compressed int at the end of the buffer */
	public final void writeCompressedInt(int v) {
		// 0..127 is a single non-negative byte. Otherwise the first byte has bit 7 set, bit 6 for
		// a value stored as ~v, the low 3 value bits in bits 3..5 and the total byte count in bits
		// 0..2. The remaining bits follow low byte first. Example: 1000 is written as 0x82 then
		// 125 (1000 = 125 << 3).
		if ((v >>> 7) == 0) {
			writeByte(v);
			return;
		}

		int b0 = 0;
		if (v < 0) {
			v = ~v;
			b0 = 0xc0;
		} else {
			b0 = 0x80;
		}

		b0 |= ((v & 0x07) << 3);
		// v is non-negative here, so the loop below ends when the bits run out.
		v >>= 3;

		// Remember the position of the first byte:
		int pos0 = m_pos;

		// Placeholder: the byte count is known only after the value bytes are written.
		writeByte(0); // First byte (we won't fill it now)

		while (v != 0) {
			writeByte(v & 0xff);
			v >>= 8;
		}

		// The count includes the first byte. At most 28 value bits remain, so at most 5 bytes,
		// which fits in 3 bits.
		b0 |= m_pos - pos0;
		m_data[pos0] = (byte) b0;
	}

	/**
	 * Reads a signed compressed int from the current position; moves the
	 * position to the end of the integer read
	 */
	public final int readCompressedInt() {
		byte b0 = readByte();
		if (b0 >= 0) {
			return b0;
		}

		int pos0 = m_pos;

		// The end of the number (the first byte holds the total length):
		int i = m_pos = pos0 + (b0 & 0x07) - 1;

		// The position already points past the number. The extra bytes are read backwards from the
		// last one, so the highest byte is shifted in first.
		int val = 0;
		while (i > pos0) {
			val = (val << 8) + (m_data[--i] & 0xff);
		}

		// Add the bits from the first byte:
		val = (val << 3) + ((b0 >> 3) & 0x07);

		return (b0 & 0x40) != 0 ? ~val : val;
	}

	/**
	 * Moves the position to the end of the compressed integer at the current
	 * position
	 */
	public final void skipCompressedInt() {
		// Same layout as readCompressedInt: a non-negative byte is the whole value, otherwise its
		// low 3 bits are the total byte count.
		byte b0 = m_data[m_pos];
		if (b0 >= 0) {
			++m_pos;
		} else {
			m_pos += (b0 & 0x07);
		}
	}

	/** Writes an int at a given offset without using a Buffer */
	public static void writeInt(byte b[], int offset, int i) {
		// Big-endian, the same byte order as the instance writeInt.
		b[offset + 3] = (byte) (i & 0xff);
		b[offset + 2] = (byte) ((i >>> 8) & 0xff);
		b[offset + 1] = (byte) ((i >>> 16) & 0xff);
		b[offset] = (byte) (i >>> 24);
	}

	/** Reads an int at a given offset without using a Buffer */
	public static int readInt(byte b[], int offset) {
		return (((((b[offset++] << 8) + (b[offset++] & 0xff)) << 8) + (b[offset++] & 0xff)) << 8)
				+ (b[offset] & 0xff);
	}

	// ----------------------------------------
	// Data Operations: Long (8 bytes)

	/** Writes a long at a given offset without using a Buffer */
	public static void writeLong(byte b[], int offset, long l) {
		writeInt(b, offset, (int) (l >>> 32));
		writeInt(b, offset + 4, (int) (l & 0xffffffff));
	}

	/** Reads a long at a given offset without using a Buffer */
	public static long readLong(byte b[], int offset) {
		// The low half is masked so its sign does not subtract from the high half.
		return (((long) readInt(b, offset)) << 32) + ((long) readInt(b, offset + 4) & 0xffffffffL);
	}

	/** Writes a long with eight bytes at the end of the Buffer */
	public final void writeLong(long l) {
		writeInt((int) (l >>> 32));
		writeInt((int) (l & 0xffffffff));
	}

	/** Reads a long with eight bytes from the current position */
	public final long readLong() {
		return (((long) readInt()) << 32) + ((long) readInt() & 0xffffffffL);
	}

	// ----------------------------------------
	// Data Operations: Compressed Long

	/** Writes a signed compressed long at the end of the Buffer */
	public final void writeCompressedLong(long v) {
		// Write the first byte:
		if ((v >>> 7) == 0) {
			writeByte((int) v);
			return;
		}
		// Same scheme as writeCompressedInt, but only 2 value bits (bits 4..5) go in the first
		// byte so that bits 0..3 can count up to 9 bytes. Example: 200 is written as 0x82 then 50
		// (200 = 50 << 2).
		int b0 = 0;
		if (v < 0) {
			v = ~v; // Assumes storing negative numbers using one's complement
			b0 = 0xc0;
		} else {
			b0 = 0x80;
		}

		b0 |= ((v & 0x03) << 4);
		v >>= 2;

		// Remember the position of the first byte:
		int pos0 = m_pos;

		writeByte(0); // First byte (we won't fill it now)

		while (v != 0) {
			writeByte((int) v & 0xff);
			v >>= 8;
		}

		b0 |= m_pos - pos0;
		m_data[pos0] = (byte) b0;
	}

	/**
	 * Reads a signed compressed long from the current position; moves the
	 * position to the end of the number read
	 */
	public final long readCompressedLong() {
		// Read the first byte:
		byte b0 = readByte();
		if (b0 >= 0) {
			return b0;
		}

		int pos0 = m_pos;

		// The end of the number (the first byte holds the total length):
		int i = m_pos = pos0 + (b0 & 0x0f) - 1;

		long val = 0;
		while (i > pos0) {
			val = (val << 8) + (m_data[--i] & 0xff);
		}

		// Add the bits from the first byte:
		val = (val << 2) + ((b0 >> 4) & 0x03);

		return (b0 & 0x40) != 0 ? ~val : val;
	}

	/**
	 * Moves the position to skip the number written at this position, without
	 * reading the number
	 */
	public final void skipCompressedLong() {
		// The long form uses a 4-bit byte count, unlike skipCompressedInt.
		byte b0 = m_data[m_pos];
		if (b0 >= 0) {
			++m_pos;
		} else {
			m_pos += (b0 & 0x0f);
		}
	}

	// ----------------------------------------
	// Data Operations: Floating Point Numbers

	/** Writes a float at the end of the Buffer as four bytes */
	public final void writeFloat(float f) {
		writeInt(Float.floatToIntBits(f));
	}

	/** Reads a float from the current position in the Buffer (four bytes) */
	public final float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	/** Writes a double at the end of the Buffer as eight bytes */
	public final void writeDouble(double d) {
		writeLong(Double.doubleToLongBits(d));
	}

	/** Reads a double from the current position in the buffer (eight bytes) */
	public final double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	// ----------------------------------------
	// Data Operations: Compressed Unsigned Number

	/** Writes an unsigned compressed integer to the end of the Buffer */
	public final void writeCompressedUInt(final int i) {
		// Values above 127 use encodeU7. Example: 300 is written as ~44 (0xD3) then 2, and read
		// back as 44 + (2 << 7).
		if (i <= 127) {
			writeByte(i); // values 0..127
		} else {
			// Slower operation for general cases:
			encodeU7(i);
		}
	}

	/** Writes an unsigned value, which is usually small */
	public final void writeCompressedUInt2(int i) {
		int val;
		// Always at least two bytes. 0..32767 is a plain short. Otherwise the short holds ~(low 15
		// bits), which sets its top bit, followed by i >>> 15 in encodeU7 form. Example: 40000 is
		// written as 0xE3 0xBF (~7232) then 1, and read back as 7232 + (1 << 15).
		if ((val = (i) & 0x7fff) == i) {
			// Most common: short size (up to 32K)
			writeShort(val);
		} else {
			// Long number: store the rest 7 bits at a time
			writeShort(~val);
			encodeU7(i >>> 15);
		}
	}

	/**
	 * Writes 7 bits per byte; every byte but the last one is stored inverted
	 * (negative)
	 */
	private final void encodeU7(int i) {
		int b;
		do {
			// Low 7-bit group first. Every byte but the last is ~b, which is negative because b is
			// 0..127. The non-negative last byte is how decodeU7 and the skip methods find the
			// end.
			b = i & 0x7f;
			i = i >> 7;
			if (i == 0) {
				writeByte(b);
				break;
			}
			writeByte(~b);
		} while (true);
	}

	/**
	 * Reads an unsigned compressed integer from the current position in the
	 * Buffer
	 */
	public final int readCompressedUInt() {
		byte b;
		if ((b = readByte()) >= 0) {
			return b; // b covers a number in the range 0..127
		}

		// The first byte holds the lowest 7 bits (inverted):
		return decodeU7(~b, 7);
	}

	/** Reads an unsigned value written by writeCompressedUInt2 */
	public final int readCompressedUInt2() {
		int val;
		if ((val = readShort()) >= 0) {
			return val; // val covers a number in the range 0..32767
		}
		// Else - the short holds the lowest 15 bits (inverted), and the rest
		// of the value follows 7 bits at a time:
		return decodeU7(~val, 15);
	}

	private int decodeU7(int val, int shift) {
		byte b;
		while ((b = readByte()) < 0) {
			// ~b restores the 7 bits of an inverted byte; the terminating non-negative byte is
			// added unchanged at the next shift.
			val += ~b << shift;
			shift += 7;
		}
		return val + (b << shift);
	}

	/** Skips an unsigned integer at the current position */
	public final void skipCompressedUNum() {
		// Stops after the first non-negative byte, which covers both the single-byte and the
		// encodeU7 forms.
		while (readByte() < 0)
			;
	}

	public final void skipCompressedUNum2() {
		// The sign of the short's first byte tells whether encodeU7 bytes follow it.
		if (peek() >= 0) {
			m_pos += 2;
		} else {
			m_pos += 2;
			while (m_data[m_pos++] < 0)
				;
		}
	}

	/**
	 * Gets the total space needed to store an unsigned compressed integer
	 */
	public static int getStorageSizeOfCompressedUInt(int i) {
		// One byte per started group of 7 bits, matching writeCompressedUInt; e.g. 127 needs 1
		// byte, while 128 and 300 need 2.
		int total = 1;
		while ((i >>= 7) != 0) {
			++total;
		}
		return total;
	}

	public static int getStorageSizeOfCompressedUInt2(int i) {
		// Matches writeCompressedUInt2; e.g. 40000 >> 15 = 1 gives 3 bytes.
		int length = 2; // In all cases we'll need two bytes at least
		int temp;
		if ((temp = i >> 15) != 0) {
			do {
				length++;
			} while ((temp >>= 7) != 0); // add a byte (or more...) to the length
		}
		return length;
	}

	/** Writes an unsigned integer array directly to the end of the Buffer */
	public final void writeUIntArray(int[] array) {
		int len = array.length;
		writeCompressedUInt(len);
		writeUIntArray(array, len);
	}

	/** Writes an unsigned integer array directly to the end of the Buffer */
	public final void writeUIntArray(int[] array, int len) {
		// Written from the last index down to 0, and readUIntArray also fills from the last index
		// down. The two sides must change together, or arrays come back reversed.
		while (len-- > 0) {
			writeCompressedUInt(array[len]);
		}
	}

	/** Reads an unsigned integer array from the current position */
	public final int[] readUIntArray() {
		return readUIntArray(null, readCompressedUInt());
	}

	public final int[] readUIntArray(int[] array, int len) {
		// A reused array may be longer than len; entries past len keep their old values.
		if (array == null || len > array.length) {
			array = new int[len];
		}
		while (len > 0) {
			array[--len] = readCompressedUInt();
		}
		return array;
	}

	// ----------------------------------------
	// Data Operations: Compressed Unsigned Long

	/**
	 * Writes an unsigned long that may have up to 8 non-zero bytes
	 */
	public final void writeCompressedULong2(long i) {
		int val;
		// The comparison is done in long, so only 0..32767 takes the two-byte form. Every other
		// value adds encodeU7 bytes for i >>> 15.
		if ((val = (int) (i) & 0x7fff) == i) {
			// Most common: short size (up to 32K)
			writeShort(val);
		} else {
			// Long number: store the rest 7 bits at a time
			writeShort(~val);
			encodeU7(i >>> 15);
		}
	}

	public final void encodeU7(long i) {
		int b;
		do {
			b = (int) i & 0x7f;
			i = i >> 7;
			if (i == 0) {
				writeByte(b);
				break;
			}
			writeByte(~b);
		} while (true);
	}

	/** Reads an unsigned long written by writeCompressedULong2 */
	public final long readCompressedULong2() {
		long val;
		// Combined as a sign-extended int, like readShort, so a set top bit signals the long form.
		if ((val = (readByte() << 8) + (readByte() & 0xff)) >= 0) {
			return val; // val covers a number in the range 0..32767
		}
		// Else - the short holds the lowest 15 bits (inverted), and the rest
		// of the value follows 7 bits at a time:
		return decodeU7(~val, 15);
	}

	public long decodeU7(long val, int shift) {
		long b;
		while ((b = readByte()) < 0) {
			// b is a long, so shifts past 31 bits keep their high bits.
			val += ~b << shift;
			shift += 7;
		}
		return val + (b << shift);
	}

	/** Returns the total space needed to store the unsigned long as data */
	public static int getStorageSizeOfCompressedULong2(long i) {
		int length = 2; // In all cases we'll need two bytes at least
		long temp;
		if ((temp = i >> 15) != 0) {
			do {
				length++;
			} while ((temp >>= 7) != 0); // add a byte (or more...) to the length
		}
		return length;
	}

	// ----------------------------------------
	// Data Operations: String
	//

	public final void writeString(String string) {
		// A string whose chars all have a zero high byte (0..255) is stored one byte per char. A
		// single char above 255 makes the whole string UTF-8.
		if (string == null || isAsciiString(string)) {
			writeAsciiString(string);
		} else {
			writeUnicodeString(string);
		}
	}

	public static boolean isAsciiString(String string) {
		for (int i = string.length(); i-- > 0;) {
			// Chars 128..255 also pass; readString masks them back with & 0xff.
			if ((string.charAt(i) & 0xff00) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The header is a compressed UInt: 0 is null, 1 is empty, an even value is a one-byte-per-char
	 * string of header/2 chars, and an odd value is UTF-8 of (header - 1)/2 bytes. Example: "abc"
	 * is 6 then 3 bytes.
	 */
	public final void writeAsciiString(String string) {
		// Writes the string to the end of the Buffer
		if (string == null) {
			// null is stored as a compressed int having the value zero (0x00)
			writeByte(0);
			return;
		}
		final int len = string.length();
		if (len == 0) {
			writeByte(1);
		} else {
			writeCompressedUInt(len << 1);
			// The string is stored as a compressed int having the value defined
			// by (number_of_chars*2),
			// followed by the content of the string.

			for (int i = 0; i < len; i++) {
				// The cast keeps only the low 8 bits of each char.
				writeByte((byte) string.charAt(i));
			}
		}
	}

	/**
	 * Writes a string to the Buffer in the UTF-8 format
	 */
	public final void writeUnicodeString(String string) {
		// Writes the string to the end of the Buffer
		if (string == null) {
			// null is stored as a compressed int having the value zero (0x00)
			writeByte(0);
			return;
		}

		// We get the length of the string by counting how much space is needed
		// for the UTF-8 version of the string:
		int len = OldBuffer.getUTFLength(string);
		// The string is stored as a compressed int having the value defined
		// by (utf_length*2 + 1), followed by the content of the string.
		writeCompressedUInt((len << 1) + 1);

		// One or more bytes are stored for each character
		len = string.length();
		// Each char is encoded on its own, so a surrogate pair becomes two 3-byte sequences. The
		// bytes must total getUTFLength, because the header is already written.
		for (int i = 0; i < len; i++) {
			int c = string.charAt(i) & 0xffff;
			if (c <= 127) {
				writeByte(c);
			} else if (c > 2047) {
				writeByte(0xe0 | ((c >> 12) & 0x0f));
				writeByte(0x80 | ((c >> 6) & 0x3f));
				writeByte(0x80 | ((c) & 0x3f));
			} else {
				writeByte(0xc0 | ((c >> 6) & 0x1f));
				writeByte(0x80 | ((c) & 0x3f));
			}
		}
	}

	/**
	 * Mirrors writeString; e.g. null takes 1 byte, "" takes 1 (header 1), and "abc" takes 4
	 * (header 6 plus 3 bytes).
	 */
	public static int getStorageSizeOfString(String string) {
		// The following emulates the writing of a string into a byte array:
		if (string == null) {
			return 1; // a null takes a single byte with the value of 0x00
		}
		if (isAsciiString(string)) {
			int len;
			return (len = string.length()) + OldBuffer.getStorageSizeOfCompressedUInt(len << 1);
		} else {
			int len = OldBuffer.getUTFLength(string);
			return len + OldBuffer.getStorageSizeOfCompressedUInt((len << 1) + 1);
		}
	}

	/**
	 * Must follow the same 1/2/3-byte branches as writeUnicodeString.
	 */
	public static int getUTFLength(String string) {
		final int len = string.length();
		// We get the length of the string by counting how much space is needed
		// for the UTF-8
		// version of the string (one or more bytes for each character):
		int utflen = 0;
		for (int i = 0; i < len; i++) {
			int c = string.charAt(i) & 0xffff;
			if (c <= 127) {
				utflen = utflen + 1;
			} else if (c > 2047) {
				utflen = utflen + 3;
			} else {
				utflen = utflen + 2;
			}
		}
		return utflen;
	}

	/** Reads a string from the current position */
	public final String readString() {
		final int len;
		if ((len = readCompressedUInt()) == 0) {
			// Total length of 0 - we read above the value 0x00
			// This is null!
			return null;
		}
		if (len == 1) {
			// This is an empty string
			return "";
		}

		boolean ascii = (len & 1) == 0;

		// A char count for the one-byte form, a byte count for UTF-8.
		final int str_len = (len >>> 1);

		if (!ascii) {
			return new String(readUTF(str_len));
		} else {
			// An even value means a string stored with one byte per character:
			char[] chars = new char[str_len];
			for (int i = 0; i < str_len; i++) {
				chars[i] = (char) (readByte() & 0xff);
			}
			return new String(chars);
		}
	}

	/**
	 * Reads "str_len" UTF-8 bytes into an internal array of chars of the same
	 * length, and then copies the characters read to a new array of the exact
	 * size
	 * 
	 * @param str_len
	 *            The number of UTF-8 bytes to be read
	 * @return A char array with the value of the UnicodeString stored in the
	 *         Buffer (as UTF-8)
	 */
	public char[] readUTF(int str_len) {
		int c, char2, char3;
		// We may not be utilizing the entire length of the array of chars, so
		// we'll copy it
		// once we know how many characters we've read - currently we don't know
		char[] char_array = new char[str_len];
		int count = 0;
		// i counts bytes consumed, not chars, so count never exceeds str_len and the result is
		// trimmed to count.
		for (int i = 0; i < str_len; i++) {
			c = readByte() & 0xff;
			if (c >>> 7 == 0) {
				// 0xxxxxxx
				char_array[count++] = (char) c;
			} else {
				char2 = readByte() & 0xff;
				++i;
				// High nibble 12 or 13 is a 2-byte lead (0xC0..0xDF) and 14 a 3-byte lead. 8..11
				// (a stray continuation byte) and 15 are rejected.
				switch (c >> 4) {
				case 12:
				case 13:
					// 110x xxxx 10xx xxxx
					if ((char2 & 0xC0) != 0x80) {
						onUtfReadError();
					}
					char_array[count++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
					break;
				case 14:
					// 1110 xxxx 10xx xxxx 10xx xxxx
					char3 = readByte() & 0xff;
					++i;
					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
						onUtfReadError();
					}
					char_array[count++] = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6)
							| ((char3 & 0x3F) << 0));
					break;
				default:
					onUtfReadError();
				}
			}
		}

		char[] utf8_array = new char[count];
		System.arraycopy(char_array, 0, utf8_array, 0, count);
		return utf8_array;
	}

	private static void onUtfReadError() {
		throw new RuntimeException("Inconsistent database file (error reading UTF string)");
	}

	/**
	 * Skips a string whose compressed length is read at the current position in
	 * the Buffer
	 */
	public void skipString() {
		// header >>> 1 is the byte count in both forms, and 0 for null and empty (headers 0 and
		// 1).
		final int len = (readCompressedUInt() >>> 1);
		m_pos += len;
	}

	// ----------------------------------------
	// Data Operations: Strings as Arrays

	/** Stores an object array as strings at the end of the buffer */
	public final void writeStringArray(Object[] array) {
		int len = array.length;
		writeCompressedUInt(len);
		writeStringArray(array, len);
	}

	/**
	 * Stores an array of strings (or objects) at the end of the buffer, calling
	 * toString() where necessary
	 */
	public final void writeStringArray(Object[] array, int len) {
		// Written from the last index down, matching readStringArray. Non-String elements are
		// stored through toString, so they read back as Strings.
		while (len > 0) {
			--len;
			Object o = array[len];
			if (o instanceof String) {
				writeString((String) o);
			} else if (o == null) {
				writeString(null);
			} else {
				writeString(o.toString());
			}
		}
	}

	/** Reads an array of strings from the current position */
	public final String[] readStringArray() {
		return readStringArray(null, readCompressedUInt());
	}

	/**
	 * Reads an arrays of strings from the current position, while expanding the
	 * array to the size required if needed
	 */
	public final String[] readStringArray(String[] array, int len) {
		if (array == null || len > array.length) {
			array = new String[len];
		}
		while (len > 0) {
			array[--len] = readString();
		}
		return array;
	}

	// ----------------------------------------
	// Data Operations: OldObjectRef

	/** Stores an OldObjectRef object at the end of the Buffer */
	public final void writeRef(OldObjectRef ref) {
		// The object id must come before the page id, as in readRef.
		writeCompressedULong2(ref.getObjectId());
		writeCompressedUInt2(ref.getPageId());
	}

	/**
	 * Reads an OldObjectRef from the current position into a newly created
	 * OldObjectRef instance
	 */
	public final OldObjectRef readRef() {
		// Java evaluates arguments left to right, so the object id is read before the page id.
		return new OldObjectRef(readCompressedULong2(), readCompressedUInt2());
	}

	/**
	 * Using a OldObjectRef instance allocated beforehand, this method reads an
	 * object reference from the current position; used to avoid creating too
	 * many objects when possible
	 */
	public final void readRef(OldObjectRef ref) {
		ref.setObjectId(readCompressedULong2());
		ref.setPageId(readCompressedUInt2());
	}

	// ----------------------------------------
	// Data Operations: OldObjectRef Array

	/**
	 * Stores an array of OldObjectRef objects to the Buffer in their compressed
	 * form
	 */
	public final void writeRefArray(OldObjectRef[] array) {
		int len = array.length;
		writeCompressedUInt(len);
		writeRefArray(array, len);
	}

	/** Stores the first len OldObjectRef objects of the array */
	public final void writeRefArray(OldObjectRef[] array, int len) {
		while (len > 0) {
			--len;
			writeRef(array[len]);
		}
	}

	/** Reads an array of OldObjectRef objects from the Buffer */
	public final OldObjectRef[] readRefArray() {
		return readRefArray(null, readCompressedUInt());
	}

	/**
	 * Reads an array of OldObjectRef objects from the Buffer, while reusing the
	 * OldObjectRef instances already existing in the array (if available)
	 */
	public final OldObjectRef[] readRefArray(OldObjectRef[] array, int len) {
		if (array == null || len > array.length) {
			array = new OldObjectRef[len];
		}
		while (len-- > 0) {
			// Existing instances are overwritten in place; new ones are created only for null
			// slots.
			if (array[len] == null) {
				array[len] = readRef();
			} else {
				readRef(array[len]);
			}
		}
		return array;
	}

	// ----------------------------------------
	// Data Operations: Type

	public final void writeType(final int type, final int dim, final boolean c) {
		// First byte (stored as ~marker when c is set, making it negative): 0x00..0x70 is the type
		// itself with dim 0. 0x71..0x78 add the high 3 bits of a type below 0x800, with the low 8
		// bits in the next byte. 0x79..0x7c do the same for a one-dimensional array of a type
		// below 1024. 0x7d is followed by (type << 4) + dim as a compressed UInt2.
		if (dim == 0 && type <= (0xff - 0x80 - 15)) {
			// Small non-array types have a single byte:
			writeByte((byte) (c ? ~type : type));
		} else {
			// Types arrays or larger types use byte markers
			if (dim == 0) {
				if (type < 0x800) {
					// Markers 0x71..0x78 hold the highest 3 bits of the type,
					// and the next byte holds the lowest 8 bits:
					int objTypeMarker = 0x71 + (type >> 8);
					writeByte(c ? ~objTypeMarker : objTypeMarker);
					writeByte((type & 0xff));
					return;
				}
			} else { // dim > 0
				// Type array handling:
				if (dim == 1 && type < (1 << 10)) {
					// Markers 0x79..0x7c for one dimensional arrays:
					int objTypeMarker = 0x79 + (type >> 8);
					writeByte(c ? ~objTypeMarker : objTypeMarker);
					writeByte((type & 0xff));
					return;
				}
			}

			// If we are still here, we just go to the most general solution:
			// A marker value of 0x7d followed by the complete dim and type
			// values:
			writeByte(c ? ~0x7d : 0x7d);
			// dim must stay below 16, or it overlaps the type bits in the value readType returns.
			writeCompressedUInt2((type << 4) + dim);
		}
	}

	public final int readType() {
		byte marker = readByte();
		if (marker < 0) {
			// The c flag only selects between marker and ~marker and is not part of the result.
			return readType(~marker);
		}
		// else
		return readType(marker);
	}

	/**
	 * Returns (type << 4) + dim for every form; e.g. 0x72 0x2C reads as 300 << 4 = 4800.
	 */
	public final int readType(int marker) {
		if (marker <= 0x70) {
			return marker << 4; // Single byte type, no dimensions
		}
		marker = marker - 0x71;
		if (marker < (1 << 3)) {
			marker = (marker << 8) + (readByte() & 0xff);
			return (marker << 4);
		}
		marker = marker - (1 << 3);
		if (marker < (1 << 2)) {
			marker = (marker << 8) + (readByte() & 0xff);
			return (marker << 4) + 1;
		}

		if (marker == (1 << 2)) {
			return readCompressedUInt2();
		}
		// Marker 0x7f reads as 0, which writeType does not produce; 0x7e is rejected.
		if (marker == (1 << 1) + (1 << 2)) {
			return 0;
		}
		throw new RuntimeException("Internal Exception");
	}

	/**
	 * Reads a field header and returns the length of the field value (zero,
	 * or a positive or negative length)
	 */
	public final int analyzeFieldHeader() {
		// 0 gives 0. A negative byte gives ~b (0..127). 97..127 give -1..-31. 16..96 give ((b -
		// 16) << 8) + next byte, 0..20735; e.g. 0x15 0x10 gives (5 << 8) + 16 = 1296. 1 is
		// followed by a compressed UInt, and 2..15 are rejected.
		byte cur_byte = readByte();
		if (cur_byte == 0) {
			return 0;
		} else if (cur_byte < 0) {
			// Small length stored inverted in one byte:
			return ~(cur_byte);
		} else if (cur_byte > 96) {
			// Small negative length stored in one byte:
			return 96 - cur_byte;
		} else if (cur_byte >= 16) {
			// 12 bits value:
			cur_byte -= 16;
			return ((int) cur_byte << 8) + (readByte() & 0xff);
		} else {
			if (cur_byte != 1) {
				throw new RuntimeException("Internal Exception");
			}
			return readCompressedUInt();
		}
	}

	/**
	 * Moves the current position ahead of the current field value
	 * 
	 * @param data_type
	 *            The positive number of bytes to jump, or one of the
	 *            <b>JUMP_XXX</b> markers
	 */
	public void jumpOnFieldValue(final int data_type) {
		// Zero and negative values other than the four markers leave the position unchanged.
		if (data_type > 0) {
			m_pos += data_type;
		} else if (data_type == JUMP_OBJECT) {
			// In case of an Object, the header holds its size:
			int field_length = analyzeFieldHeader();
			// The header is consumed even when the length is zero; a negative length is skipped by
			// its absolute size.
			if (field_length != 0) {
				m_pos += (field_length < 0 ? -field_length : field_length);
			}
		} else if (data_type == JUMP_STRING) {
			skipString();
		} else if (data_type == JUMP_INT) {
			skipCompressedInt();
		} else if (data_type == JUMP_LONG) {
			skipCompressedLong();
		}
	}
}
