// Stand-in for the new store's internal error.
package com.fenvedex.o;

public class InternalException extends RuntimeException {
}
