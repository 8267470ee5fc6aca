/*
 * Runs one 64-bit block, held as four 16-bit chars, through a 16-round Feistel transform using the
 * caller's key words and the four 256-entry tables in CipherTables.tables, writing the result back
 * into data.
 */
package com.dralatec.traceback.attribution;

public final class BlockCipher {

    public static int[] encryptBlock(char data[], int key[])
    {
        int buffer[] = new int[2];
        int workBuffer[] = new int[2];
        // Packs two chars into one 32-bit word, high char first: chars 0x0001 and 0x0002 give
        // 0x00010002.
        workBuffer[0] = (data[0] << 16) + data[1];
        workBuffer[1] = (data[2] << 16) + data[3];

        reverseArray(key);
        for (int i = 0; i < 16; i++) {
            buffer[0] = workBuffer[0] ^ key[i];
            CipherTables t1 = CipherTables.tables;
            buffer[1] = (
                    t1.tableData[0][(buffer[0] >>> 24)]
                            + t1.tableData[1][((buffer[0] >>> 16) & 0xFF)]) ^ t1.tableData[2][((buffer[0] >>> 8) & 0xFF)];
            buffer[1] = t1.tableData[3][(buffer[0] & 0xFF)] + buffer[1];
            buffer[1] = workBuffer[1] ^ buffer[1];
            workBuffer[1] = buffer[0];
            workBuffer[0] = buffer[1];
        }

        buffer[0] = workBuffer[0];
        buffer[1] = workBuffer[1];
        buffer[0] ^= key[16];
        buffer[1] ^= key[17];

        // Swapping the halves undoes the last round's swap.
        workBuffer[0] = buffer[1];
        workBuffer[1] = buffer[0];

        data[0] = (char)(workBuffer[0] >>> 16);
        data[1] = (char)workBuffer[0];
        data[2] = (char)(workBuffer[1] >>> 16);
        data[3] = (char)workBuffer[1];

        reverseArray(key);

        return workBuffer;
    }

    private static void reverseArray(int array[])
    {
        // With an odd length the middle element stays put.
        for (int i = 0; i < array.length >> 1; i++) {
            int temp = array[i];
            array[i] = array[(array.length - i) - 1];
            array[(array.length - i) - 1] = temp;
        }
    }
}
