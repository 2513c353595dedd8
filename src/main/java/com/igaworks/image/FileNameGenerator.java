package com.igaworks.image;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Names an image's cache file after the MD5 of its URL. */
public class FileNameGenerator {

    public static String generate(String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
        // %032x pads with leading zeros, so every name is 32 hex digits even when the digest
        // begins with zero bytes.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
