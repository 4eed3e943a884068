/*
 * Buffers timestamped debug and info log entries in memory and, on flush, writes them to two files
 * in the public Downloads directory. One file holds the buffer encrypted with a fresh AES key. The
 * other holds that AES key encrypted with RSA, using the public key of a certificate embedded in
 * the constructor. Static helpers lazily create one shared instance and swallow every checked
 * exception, so a logging call never fails its caller. Entries pile up until saveToFiles runs,
 * which overwrites both files and then starts an empty buffer, so each pair of files holds only
 * the entries since the previous successful flush.
 */
package com.prirovel.mobile.verification;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.cert.CertificateException;

class EncryptedLogger {

	/**
	 * Stays null until the first getInstance call, and again after any call whose constructor
	 * threw.
	 */
	private static EncryptedLogger instance;
	
	private final static String tag = EncryptedLogger.class.getSimpleName();

	/**
	 * Minute precision only. The static block below sets it to GMT, so every entry's timestamp is
	 * independent of the device's time zone.
	 */
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    private final PublicKey publicKey;
	
	/**
	 * Replaced with a new builder, not cleared, only after both encrypted files have been written.
	 */
	private StringBuilder logBuffer;

	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	/**
	 * Lazy creation. If the constructor throws, nothing is stored and the next call tries again.
	 */
	protected static EncryptedLogger getInstance() throws IOException, CertificateException {
		
		if (instance == null) instance = new EncryptedLogger();
		
		return instance;
	}
	
	/**
	 * If the instance can't be created, the exception is dropped and this entry is lost without
	 * any signal to the caller.
	 */
	protected static void logDebug(String tag, String msg) {
		
		try {
			getInstance().debug(tag, msg);
		} catch (IOException e) {
		} catch (CertificateException e) {
		}
	}
	
	protected static void logDebug(String tag, String msg, Throwable e) {
		
		try {
			getInstance().debug(tag, msg, e);
		} catch (IOException localE) {
		} catch (CertificateException localE) {
		}
	}
	
	protected static void logInfo(String tag, String msg) {
		
		try {
			getInstance().info(tag, msg);
		} catch (IOException e) {
		} catch (CertificateException e) {
		}
	}
	
	protected static void logInfo(String tag, String msg, Throwable e) {
		
		try {
			getInstance().info(tag, msg, e);
		} catch (IOException localE) {
		} catch (CertificateException localE) {
		}
	}
	
	/**
	 * Any crypto or I/O failure is swallowed. Because saveToFiles resets the buffer only as its
	 * last step, a failed flush keeps the entries for the next attempt.
	 */
	protected static void flush() {
		
		try {
			getInstance().saveToFiles();
		} catch (InvalidKeyException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		} catch (IOException e) {
		} catch (CertificateException e) {
		} catch (ShortBufferException e) {
		}
	}

	private EncryptedLogger() throws IOException, CertificateException {

        // PEM certificate whose public key encrypts each flush's AES key. If it can't be parsed,
        // CertificateException leaves the constructor and no instance is created.
        final String certificate = "-----BEGIN CERTIFICATE-----\n" +
                "MIIDRzCCAi+gAwIBAgIJAKdtgB9sOKzsMA0GCSqGSIb3DQEBCwUAMDoxCzAJBgNV\n" +
                "BAYTAlVTMQswCQYDVQQIDAJDQTELMAkGA1UEBwwCTEExETAPBgNVBAoMCFRlbGVT\n" +
                "aWduMB4XDTE1MDYwODE4NDY1NFoXDTI1MDYwNTE4NDY1NFowOjELMAkGA1UEBhMC\n" +
                "VVMxCzAJBgNVBAgMAkNBMQswCQYDVQQHDAJMQTERMA8GA1UECgwIVGVsZVNpZ24w\n" +
                "ggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC2JpiygSt+AIBYuGc1YYtt\n" +
                "sWGq/a1kBZVHWwzOK5URpt7QUJ76zH7ad82Eri9OownBz1o/LOhpIErcSuq1nf1o\n" +
                "iMpvuIzxsHdoRMrpIA0cFII+RNOchVb3IH61HzSs3Wc/a+pNy35Z0PQ3Wu/J01On\n" +
                "Q4THg/zUjEWXyTr/ERoe99LAkJOX1hJtqGt9wTHUi4Vwq//DpjzVBzisTBWG8OtH\n" +
                "eSoXOuQetU+e5TSLPFnkTYxZ36fKtO4BrUG+fsCpax/suJB/dLLx/zjiJ+cj+kcA\n" +
                "TEG+eMs/F9TLWBfcLGYtwwj9T5hErqpeH2lrDyX7bZFVkW3ce0rHRVRgw7FIc1CX\n" +
                "AgMBAAGjUDBOMB0GA1UdDgQWBBSuSZaXKPxEGzQfOAg/zI3rU26xnDAfBgNVHSME\n" +
                "GDAWgBSuSZaXKPxEGzQfOAg/zI3rU26xnDAMBgNVHRMEBTADAQH/MA0GCSqGSIb3\n" +
                "DQEBCwUAA4IBAQCaSqedSUAGkU/GHdFUZnh1BXpGYLbUZ2XWz/3CVi9nJQ4n3zSk\n" +
                "J91O6Gl0mLnPYj02SXeRMx6iqCS6YL441s1Zpcq4PwUrACGf3nTSbwAQ8Er5yLJ3\n" +
                "iJ/evalwRiZc919Jc0519RatpIoA3P3+zTs+j5mfI+XSNxJq5S6lAPszUKF9hCu3\n" +
                "I/Mh6pgS7qmkzqs7r7GDfUSVo2xBeq2zO+W03+ECDPhlpgEFKiWbeJdrVUocQN/L\n" +
                "b/GbtXg1tE3LtiurXiuWlOua8/v1vuaVNwP2ybJ9nm2tjZTkkkPoaHG2DbTeaNm2\n" +
                "GyEgWoU4on+ZMf6KoeVvfXaKZGGqYjRkgwgy\n" +
                "-----END CERTIFICATE-----\n";

        final javax.security.cert.X509Certificate cert;
        cert = javax.security.cert.X509Certificate.getInstance(certificate.getBytes("UTF-8"));
        // Only the public key is kept. The certificate object is not needed after construction.
        publicKey = cert.getPublicKey();
		logBuffer = new StringBuilder();
	}

	private void appendEntry(String tag, String msg, String logLevel)
	{
		// Each entry is two lines: a timestamp and the tag, then the level and the message. For
		// example, tag "RestClient", level "INFO" and msg "x" give "<timestamp> RestClient"
		// followed by "INFO: x".
		logBuffer.append(String.format("%s %s", dateFormat.format(new Date()), tag));
		logBuffer.append("\n");
		logBuffer.append(String.format("%s: %s", logLevel, msg));
		logBuffer.append("\n");
	}

	private void appendEntry(String tag, String msg, String logLevel, Throwable exception)
	{
		appendEntry(tag, msg, logLevel);

        // Only the exception's toString (class and message) is recorded, not its stack trace. A
        // null exception makes this line throw NullPointerException.
        logBuffer.append(exception.toString());
		logBuffer.append("\n");
	}

	protected void debug(String tag, String msg) {

		appendEntry(tag, msg, "DEBUG");
	}
	
	protected void debug(String tag, String msg, Throwable e) {
		
		appendEntry(tag, msg, "DEBUG", e);
	}

	protected void info(String tag, String msg) {

		appendEntry(tag, msg, "INFO");
	}
	
	protected void info(String tag, String msg, Throwable e) {
		
		appendEntry(tag, msg, "INFO", e);
	}
	
	// Writes a fresh AES key (RSA-encrypted with the embedded public key) and the AES-encrypted log buffer to Downloads.
	protected void saveToFiles() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
										IllegalBlockSizeException, BadPaddingException, IOException, ShortBufferException, CertificateException {
		Cipher cipher = Cipher.getInstance("AES");

		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		// 256 bits gives a 32-byte encoded key, small enough to be RSA-encrypted as a single block
		// below.
		kgen.init(256);
		byte[] encodedKey = kgen.generateKey().getEncoded();
		
		SecretKeySpec key = new SecretKeySpec(encodedKey, "AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		
		CipherOutputStream cos = null;
		FileOutputStream fos = null;
		
		try {
			File encodedKeyFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "encrypted.key");
			// Makes sure the file exists and is empty before new bytes are written, so no tail of
			// an older, longer key file can remain.
			if (!encodedKeyFile.exists()) {
				encodedKeyFile.createNewFile();
			} else {
				RandomAccessFile randomFile = new RandomAccessFile(encodedKeyFile, "rw");
				randomFile.setLength(0);
				randomFile.close();
			}
			// PKCS#1 padding. The 32-byte AES key fits in one block, and the output length equals
			// the RSA modulus size.
			Cipher cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipherRSA.init(Cipher.ENCRYPT_MODE, publicKey);
			
			fos = new FileOutputStream(encodedKeyFile);
			// The key bytes pass through the RSA cipher. The encrypted block is produced and
			// written when the stream is closed.
			cos = new CipherOutputStream(fos, cipherRSA);
			cos.write(encodedKey);
		} finally {
			if (cos != null) {
				// Closing the cipher stream finishes the encryption and writes the result. Without
				// this close, the file would stay empty.
				cos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		
		try {
			File encodedLogFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "encrypted.log");
			if (!encodedLogFile.exists()) {
				encodedLogFile.createNewFile();
			} else {
				// Same truncation as for the key file, so the log file holds only this flush's
				// ciphertext.
				RandomAccessFile randomFile = new RandomAccessFile(encodedLogFile, "rw");
				randomFile.setLength(0);
				randomFile.close();
			}
			
			fos = new FileOutputStream(encodedLogFile);
		    cos = new CipherOutputStream(fos, cipher);
		    // The log text is encoded as UTF-8 before encryption. Reading it back requires the AES
		    // key, which exists only in RSA-encrypted form in encrypted.key.
		    cos.write(logBuffer.toString().getBytes("UTF-8"));
		} finally {
			if (cos != null) {
				cos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		
		// Reached only after both files were written without an exception, so entries are dropped
		// only once they are on disk.
		logBuffer = new StringBuilder();
	}
}
