package com.fenvedex.conv1.common;

/**
 * Maps the primitive types to their codes: 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float,
 * 7 double and 12 boolean.
 */
public final class OldUtils {

	private OldUtils() {
	}

	/**
	 * Returns the primitive code of a primitive type's name, or 0 for any other name. The flag is
	 * not used.
	 */
	public static int forName(String typeName, boolean flag) {
		switch (typeName) {
		case "byte":
			return 1;
		case "char":
			return 2;
		case "short":
			return 3;
		case "int":
			return 4;
		case "long":
			return 5;
		case "float":
			return 6;
		case "double":
			return 7;
		case "boolean":
			return 12;
		default:
			return 0;
		}
	}

	public static Class getPrimitiveClass(int primitiveCode) {
		switch (primitiveCode) {
		case 1:
			return byte.class;
		case 2:
			return char.class;
		case 3:
			return short.class;
		case 4:
			return int.class;
		case 5:
			return long.class;
		case 6:
			return float.class;
		case 7:
			return double.class;
		case 12:
			return boolean.class;
		default:
			throw new RuntimeException("Internal Exception");
		}
	}

	/**
	 * Returns the bytes that a zero of the primitive takes in a stored record. Int and long are
	 * compressed, so they return 0 and the caller's one-byte default is their zero.
	 */
	public static int getSize(int primitiveCode) {
		switch (primitiveCode) {
		case 1:
		case 12:
			return 1;
		case 2:
		case 3:
			return 2;
		case 6:
			return 4;
		case 7:
			return 8;
		default:
			return 0;
		}
	}
}
