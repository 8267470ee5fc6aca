// Empty stand-in for a decoder part whose tables are not part of this code; it decodes nothing.
package com.dralatec.traceback.attribution;

final class CharPairCipher {

    static void decrypt(char[] pair, char k0, char k1, char k2, char k3) {
    }
}
