// Stand-in for the AVOS Cloud SDK (com.avos.avoscloud), which no registry serves: string helpers.
package com.avos.avoscloud;

import java.security.SecureRandom;

public class AVUtils {
    private static final SecureRandom random = new SecureRandom();

    public static boolean isBlankString(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * A new 24-character hex id, used for object ids, group ids and installation ids.
     */
    static String newId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
