package com.dormevan.crystal.server.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The storage service's file hash (etag) that the upgrade task gives for its package.
 */
public class Etag {

    private static final int BLOCK_SIZE = 4 * 1024 * 1024;

    /**
     * One block (or none): 0x16 and the SHA-1 of the data; more: 0x96 and the SHA-1 of the
     * blocks' SHA-1s joined; as URL-safe Base64.
     */
    public static String file(File file) throws IOException {
        MessageDigest all = sha1();
        byte[] first = null;
        int blocks = 0;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[BLOCK_SIZE];
            int length;
            while ((length = readBlock(in, buffer)) > 0) {
                MessageDigest block = sha1();
                block.update(buffer, 0, length);
                byte[] digest = block.digest();
                if (blocks == 0) {
                    first = digest;
                }
                all.update(digest);
                blocks++;
            }
        }
        byte[] result = new byte[21];
        if (blocks <= 1) {
            result[0] = 0x16;
            System.arraycopy(first != null ? first : sha1().digest(), 0, result, 1, 20);
        } else {
            result[0] = (byte) 0x96;
            System.arraycopy(all.digest(), 0, result, 1, 20);
        }
        return Base64.encodeToString(result, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Fills the buffer unless the file ends first; gives the number of bytes read.
     */
    private static int readBlock(InputStream in, byte[] buffer) throws IOException {
        int length = 0;
        int read;
        while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) != -1) {
            length += read;
        }
        return length;
    }

    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
