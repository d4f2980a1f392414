/*
 * Compares Ed25519's verifiers with the JDK's own Ed25519 provider: a fresh key pair signs a
 * message through java.security.Signature, and both verify and mathVerify must accept that
 * signature and refuse it once a bit is flipped.
 */
package dev.ixdaren.flaretokens.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class Ed25519Test {
    @Test
    void verifiesAGoodSignatureAndRefusesABadOne() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] x509 = kp.getPublic().getEncoded();
        // The X.509 encoding ends with the raw 32-byte public key, which is the form the util
        // verifiers take.
        byte[] pub = Arrays.copyOfRange(x509, x509.length - 32, x509.length);
        byte[] msg = "showcase:server-id".getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(kp.getPrivate());
        s.update(msg);
        byte[] sig = s.sign();

        assertTrue(Ed25519.verify(pub, msg, sig));
        assertTrue(Ed25519.mathVerify(pub, msg, sig));
        byte[] bad = sig.clone();
        // Flipping the lowest bit of one byte must be enough to fail both checks.
        bad[10] ^= 1;
        assertFalse(Ed25519.verify(pub, msg, bad));
        assertFalse(Ed25519.mathVerify(pub, msg, bad));
        assertFalse(Ed25519.verify(pub, "other".getBytes(StandardCharsets.UTF_8), sig));
        // Ten bytes cannot be a 64-byte Ed25519 signature, so verify has to refuse it.
        assertFalse(Ed25519.verify(pub, msg, new byte[10]));
    }
}
