// Empty stand-in for a decoder part whose tables are not part of this code; it decodes nothing.
package com.dralatec.traceback.attribution;

final class ArrayMixer {

    static void mix(char[] a, char[] b, int round) {
    }
}
