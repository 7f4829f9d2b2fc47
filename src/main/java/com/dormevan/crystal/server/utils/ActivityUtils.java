package com.dormevan.crystal.server.utils;

public class ActivityUtils {

    /**
     * Compares dotted versions part by part as numbers: 1 when a is newer, 0 when equal, -1 when
     * older. A missing part counts as 0 ("1.0" equals "1.0.0"), and the digits of a part are read
     * up to its first other character ("2-beta" counts as 2).
     */
    public static int compareVersion(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            long numberA = i < partsA.length ? number(partsA[i]) : 0;
            long numberB = i < partsB.length ? number(partsB[i]) : 0;
            if (numberA != numberB) {
                return numberA > numberB ? 1 : -1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        long value = 0;
        for (char c : part.trim().toCharArray()) {
            if (c < '0' || c > '9') {
                break;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }
}
