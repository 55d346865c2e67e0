// Stand-in for the new store's logger: the log goes to standard error.
package com.fenvedex.o;

public final class LGR {

    public void i(String line) {
        System.err.println(line);
    }
}
