/*
 * Stand-in for the one member of ddmlib's AdbHelper that the app calls, as ddmlib is not served
 * under this name: the CRC-32 of a byte array.
 */
package com.android.ddmlib;

import java.util.zip.CRC32;

public class AdbHelper {

    public static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }
}
