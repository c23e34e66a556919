package com.privavio.hn_bleota.ble;

public class UIUtils {

    /**
     * Renders bytes as lowercase hex with no separator, for example {1, 0x1A, -1} gives "011aff".
     */
    public static String byte2hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // The mask keeps negative bytes to two digits: -1 gives "ff", not "ffffffff". An empty
            // array gives "".
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
