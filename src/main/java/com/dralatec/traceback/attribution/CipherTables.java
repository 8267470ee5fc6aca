// Empty stand-in for a decoder part whose tables are not part of this code; it decodes nothing.
package com.dralatec.traceback.attribution;

public final class CipherTables {

    static final CipherTables tables = new CipherTables();

    /**
     * Four rows of 256 ints each.
     */
    final int[][] tableData = new int[4][256];
}
