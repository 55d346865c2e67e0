// Stand-in for the new store's UTY: the element type that TYW.writeElement takes.
package com.fenvedex.o;

public final class UTY {
}
