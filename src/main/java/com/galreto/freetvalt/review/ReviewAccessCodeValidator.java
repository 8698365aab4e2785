/*
 * Decides whether a typed review code is accepted by hashing its trimmed UTF-8 bytes with SHA-256
 * and comparing the result to a stored hex digest; no state is kept between calls.
 */
package com.galreto.freetvalt.review;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a review access code against the SHA-256 digest of the expected code. Only the digest is
 * kept here, never the code itself.
 */
public final class ReviewAccessCodeValidator {
    private static final String CODE_SHA256 =
        "84364c06cb27b48806eedd6ec77b779e74ece831569ad1d037fdcb6ad997e9be";

    /**
     * Surrounding whitespace is ignored. Null or empty is always invalid.
     */
    public boolean isValid(String candidate) {
        if (candidate == null) return false;
        String code = candidate.trim();
        if (code.isEmpty()) return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
            // isEqual takes the same time whatever the first differing byte.
            return MessageDigest.isEqual(digest, hexToBytes(CODE_SHA256));
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Turns each pair of hex digits into one byte, so 64 digits give 32 bytes; for example "0aff"
     * gives 10 and then -1, since parseInt returns 255 and the byte cast wraps it.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
