/*
 * Finds a stamp by brute force: counters 0, 1, 2 and on are appended in hex to the challenge and
 * hashed until a digest has enough leading zero bits. cancel, called from another thread, sets a
 * volatile flag that the loop checks before each try. computeStamp clears that flag on entry, so
 * cancel stops only a search that is already running.
 */
package com.prirovel.mobile.verification;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The proof of work asked for by the START stage: a stamp, the challenge followed by ":" and a
 * hex counter, whose SHA-1 digest starts with numBits zero bits.
 */
class HashCash {
    private volatile boolean cancelled;

    /**
     * @return the stamp, or null when cancel() was called while it was being computed.
     */
    String computeStamp(int numBits, String challenge) throws NoSuchAlgorithmException, DigestException, UnsupportedEncodingException {
        cancelled = false;
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte[] digest = new byte[sha.getDigestLength()];

        for (long counter = 0; !cancelled; counter++) {
            String stamp = challenge + ":" + Long.toHexString(counter);
            byte[] stampBytes = stamp.getBytes("UTF-8");
            sha.update(stampBytes, 0, stampBytes.length);
            // Finishing the digest resets it, so each pass hashes only the new stamp.
            sha.digest(digest, 0, digest.length);
            if (leadingZeroBits(digest) >= numBits) {
                return stamp;
            }
        }
        return null;
    }

    void cancel() {
        cancelled = true;
    }

    static int leadingZeroBits(byte[] digest) {
        int bits = 0;
        for (byte b : digest) {
            if (b != 0) {
                // b & 0xff avoids sign extension, and the int's 24 upper zero bits are taken off:
                // 0x0f has 28 leading zeros, which gives bits + 4.
                return bits + Integer.numberOfLeadingZeros(b & 0xff) - 24;
            }
            bits += 8;
        }
        return bits;
    }
}
