package dev.ixdaren.flaretokens.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Ed25519 signature verification.
 *
 * <p>Verifies via the JDK's Ed25519 ({@code java.security.Signature}) when the runtime offers it
 * and, below that, a big-integer implementation of the curve equation, so verification keeps
 * working on runtimes without the algorithm.
 */
public final class Ed25519 {

	/**
	 * The field prime 2^255 - 19; every coordinate is reduced modulo it.
	 */
	private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
	/**
	 * Order of the base point's subgroup: a valid S must lie below it, and the hash k is reduced
	 * by it.
	 */
	private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
			.add(new BigInteger("27742317777372353535851937790883648493"));
	/**
	 * Curve constant d = -121665/121666 mod P, with the division done through a modular inverse.
	 */
	private static final BigInteger D = BigInteger.valueOf(-121665)
			.multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
	private static final BigInteger I = // sqrt(-1) = 2^((p-1)/4)
			BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
	private static final BigInteger[] B; // the base point

	static {
		// The base point's y is 4/5 mod P, and xRecover supplies its even x.
		BigInteger by = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
		B = new BigInteger[] {xRecover(by), by};
	}

	/** X.509 SubjectPublicKeyInfo header for an Ed25519 key; the 32 raw bytes follow it. */
	private static final byte[] X509_PREFIX = {
			0x30,0x2a,0x30,0x05,0x06,0x03,0x2b,0x65,0x70,0x03,0x21,0x00};

	/** @return true iff {@code sig} (64 bytes) is a valid Ed25519 signature over {@code message}
	 *          by {@code publicKey} (32 bytes). Never throws on bad input; just returns false. */
	public static boolean verify(byte[] publicKey, byte[] message, byte[] sig) {
		// These checks let both paths assume a 32-byte key and a 64-byte signature; a null message
		// also yields false.
		if (publicKey == null || publicKey.length != 32 || sig == null || sig.length != 64 || message == null)
			return false;
		// A Boolean instead of a boolean lets null mean "algorithm absent", which is kept apart
		// from a false verdict.
		final Boolean jdk = jdkVerify(publicKey, message, sig);
		if (jdk != null) return jdk;
		// The math path can throw on degenerate points, for example when modInverse in add meets a
		// zero denominator, so any RuntimeException becomes false.
		try {
			return mathVerify(publicKey, message, sig);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** @param message UTF-8 encoded before verifying. */
	public static boolean verify(byte[] publicKey, String message, byte[] sig) {
		return verify(publicKey, message.getBytes(StandardCharsets.UTF_8), sig);
	}

	// -- fast path: the JDK's own Ed25519 --------------------------------------------------------

	/** The JDK's Ed25519, looked up by algorithm name. Returns null when the runtime lacks the
	 *  algorithm, so the caller falls back to the pure-Java path; any other failure, such as
	 *  rejected key bytes or a signature mismatch, is false. */
	private static Boolean jdkVerify(byte[] publicKey, byte[] message, byte[] sig) {
		try {
			// The array is the header length plus 32: the raw key is wrapped so X509EncodedKeySpec
			// can parse it.
			final byte[] x509 = new byte[X509_PREFIX.length + 32];
			System.arraycopy(X509_PREFIX, 0, x509, 0, X509_PREFIX.length);
			System.arraycopy(publicKey, 0, x509, X509_PREFIX.length, 32);
			// On a runtime without Ed25519 this lookup throws NoSuchAlgorithmException before any
			// verifying, which sends the caller to the fallback.
			final PublicKey key = KeyFactory.getInstance("Ed25519")
					.generatePublic(new X509EncodedKeySpec(x509));
			final Signature s = Signature.getInstance("Ed25519");
			s.initVerify(key);
			s.update(message);
			return s.verify(sig);
		} catch (NoSuchAlgorithmException e) {
			return null; // no Ed25519 in this runtime: use the pure-Java path
		} catch (Exception e) {
			return false; // algorithm present, the key or signature bytes were wrong
		}
	}

	// -- fallback: pure-Java verification --------------------------------------------------------

	static boolean mathVerify(byte[] publicKey, byte[] message, byte[] sig) {
		// R is the first 32 signature bytes and S the last 32; R and the key A must both decode to
		// curve points, or the signature fails.
		final BigInteger[] r = decodePoint(Arrays.copyOfRange(sig, 0, 32));
		final BigInteger[] a = decodePoint(publicKey);
		if (r == null || a == null) return false;
		final BigInteger s = littleEndian(Arrays.copyOfRange(sig, 32, 64));
		if (s.compareTo(L) >= 0) return false; // a non-canonical S is rejected
		final byte[] h;
		try {
			// k is SHA-512 over R, then A, then the message, and this update order must match the
			// signer's.
			final MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(sig, 0, 32);
			md.update(publicKey);
			md.update(message);
			h = md.digest();
		} catch (NoSuchAlgorithmException e) {
			return false;
		}
		// Reducing mod L also bounds scalarMult's loop to L's 253 bits.
		final BigInteger k = littleEndian(h).mod(L);

		// [S]B == R + [k]A
		final BigInteger[] left = scalarMult(B, s);
		final BigInteger[] right = add(r, scalarMult(a, k));
		// An affine point has one coordinate pair, so equal x and y mean equal points.
		return left[0].equals(right[0]) && left[1].equals(right[1]);
	}

	/** Ed25519 numbers are little-endian; BigInteger wants big-endian. */
	private static BigInteger littleEndian(byte[] b) {
		// Example: bytes {0x01, 0x02} reverse to {0x02, 0x01} and read as 0x0201 = 513; signum 1
		// keeps a set top bit from making the value negative.
		final byte[] big = new byte[b.length];
		for (int i = 0; i < b.length; i++) big[i] = b[b.length - 1 - i];
		return new BigInteger(1, big);
	}

	/** The even x coordinate for y (p = 5 mod 8, so the root is a single power). */
	private static BigInteger xRecover(BigInteger y) {
		// Solves the curve equation y^2 - x^2 = 1 + d*x^2*y^2 for x^2 = (y^2 - 1)/(d*y^2 + 1).
		final BigInteger yy = y.multiply(y);
		final BigInteger xx = yy.subtract(BigInteger.ONE)
				.multiply(D.multiply(yy).add(BigInteger.ONE).modInverse(P)).mod(P);
		// Candidate root xx^((P+3)/8); if its square is not xx, it is multiplied by sqrt(-1). When
		// xx has no root the result is no root either, and decodePoint's onCurve test rejects it.
		BigInteger x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
		if (!x.multiply(x).subtract(xx).mod(P).equals(BigInteger.ZERO))
			x = x.multiply(I).mod(P);
		// Always returns the even root; callers switch to P - x when they need the odd one.
		if (x.testBit(0)) x = P.subtract(x);
		return x;
	}

	private static BigInteger[] decodePoint(byte[] s) {
		// Cloned so that clearing the sign bit leaves the caller's key or signature bytes
		// untouched.
		final byte[] c = s.clone();
		// The top bit of byte 31 carries x's parity; the other 255 bits are y, little-endian.
		final boolean sign = (c[31] & 0x80) != 0;
		c[31] &= 0x7f;
		final BigInteger y = littleEndian(c);
		if (y.compareTo(P) >= 0) return null; // non-canonical y
		BigInteger x = xRecover(y);
		if (x.testBit(0) != sign) x = P.subtract(x);
		if (x.signum() == 0 && sign) return null; // x = 0 cannot carry a sign bit
		final BigInteger[] pt = {x, y};
		// Catches y values for which no x exists, where xRecover returned a non-root.
		return onCurve(pt) ? pt : null;
	}

	private static boolean onCurve(BigInteger[] pt) {
		final BigInteger x = pt[0], y = pt[1];
		final BigInteger xx = x.multiply(x), yy = y.multiply(y);
		return yy.subtract(xx).subtract(BigInteger.ONE)
				.subtract(D.multiply(xx).multiply(yy)).mod(P).equals(BigInteger.ZERO);
	}

	/** Affine twisted-Edwards point addition. Our points are public, so no constant time needed. */
	private static BigInteger[] add(BigInteger[] p, BigInteger[] q) {
		final BigInteger x1 = p[0], y1 = p[1], x2 = q[0], y2 = q[1];
		// t = d*x1*x2*y1*y2 feeds both denominators 1 + t and 1 - t; a zero denominator makes
		// modInverse throw ArithmeticException, which verify turns into false.
		final BigInteger t = D.multiply(x1).multiply(x2).multiply(y1).multiply(y2).mod(P);
		final BigInteger x3 = x1.multiply(y2).add(x2.multiply(y1))
				.multiply(BigInteger.ONE.add(t).modInverse(P)).mod(P);
		final BigInteger y3 = y1.multiply(y2).add(x1.multiply(x2))
				.multiply(BigInteger.ONE.subtract(t).mod(P).modInverse(P)).mod(P);
		return new BigInteger[] {x3, y3};
	}

	private static BigInteger[] scalarMult(BigInteger[] p, BigInteger e) {
		// Starts at the neutral point (0, 1) and doubles-and-adds from the top bit. For e = 5
		// (binary 101) it goes p, then 2p, then 4p + p = 5p; e = 0 returns the neutral point.
		BigInteger[] q = {BigInteger.ZERO, BigInteger.ONE};
		for (int i = e.bitLength() - 1; i >= 0; i--) {
			q = add(q, q);
			if (e.testBit(i)) q = add(q, p);
		}
		return q;
	}

	private Ed25519() {
		// static only
	}
}
