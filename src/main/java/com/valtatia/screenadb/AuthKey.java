/*
 * The RSA key with which connect answers the device's AUTH tokens. One 2048-bit pair serves every
 * connection, so a TV that allowed this computer once keeps allowing it: it is made on first use,
 * kept as PKCS#8 bytes in ~/.screenadb/adbkey and read back on later runs.
 */
package com.valtatia.screenadb;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

final class AuthKey {
    /**
     * adbd checks the answer as a PKCS#1 v1.5 signature in which the 20-byte token stands for a
     * SHA-1 digest, so NONEwithRSA signs this DigestInfo prefix followed by the token.
     */
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static RSAPrivateCrtKey key;

    private AuthKey() {}

    // The CRT form carries the public exponent, so the public key needs no file of its own.
    private static synchronized RSAPrivateCrtKey key() throws IOException {
        if (key != null) return key;
        Path file = Paths.get(System.getProperty("user.home"), ".screenadb", "adbkey");
        try {
            if (!Files.exists(file)) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048);
                Files.createDirectories(file.getParent());
                Files.write(file, g.generateKeyPair().getPrivate().getEncoded());
            }
            key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file)));
            return key;
        } catch (GeneralSecurityException e) { throw new IOException(e); }
    }

    static byte[] sign(byte[] token) throws IOException {
        try {
            Signature s = Signature.getInstance("NONEwithRSA"); s.initSign(key());
            s.update(SHA1_PREFIX); s.update(token);
            return s.sign();
        } catch (GeneralSecurityException e) { throw new IOException(e); }
    }

    /**
     * The key as AUTH RSAPUBLICKEY carries it: the 524-byte little-endian struct adbd reads
     * (modulus size in words, n0inv = -1/n mod 2^32, modulus, R^2 mod n with R = 2^2048, exponent),
     * base64-encoded, then a space, the key's name and a NUL.
     */
    static byte[] publicKey() throws IOException {
        RSAPrivateCrtKey k = key(); BigInteger n = k.getModulus();
        ByteBuffer b = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(64).putInt(n.modInverse(BigInteger.ONE.shiftLeft(32)).negate().intValue());
        b.put(littleEndian(n)).put(littleEndian(BigInteger.ONE.shiftLeft(4096).mod(n)));
        b.putInt(k.getPublicExponent().intValue());
        return (Base64.getEncoder().encodeToString(b.array()) + " screenadb\0").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] littleEndian(BigInteger v) {
        byte[] be = v.toByteArray(), le = new byte[256];
        for (int i = 0; i < le.length && i < be.length; i++) le[i] = be[be.length - 1 - i];
        return le;
    }
}
