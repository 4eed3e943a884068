/*
 * Produces a fresh token on every call: toJWTString takes the current time, writes a fixed header
 * and a payload naming the customer, joins their encodings with a dot, and appends an HMAC-SHA256
 * of exactly that joined text, keyed by the API key's bytes.
 */
package com.gartaro.mobile;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Builds the HS256 JSON Web Token that a RequestToken wraps: issued by the customer, valid for an
 * hour and signed with the customer's API key. Each part is unpadded URL-safe Base64, as in every
 * JWT and as RequestToken decodes it.
 */
public class JWTRequestToken {
	private static final int LIFETIME_SECONDS = 3600;

	private final String customerId;
	private final String apiKey;

	public JWTRequestToken(String customerId, String apiKey) {
		this.customerId = customerId;
		this.apiKey = apiKey;
	}

	public String toJWTString() throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
		// Whole seconds since the epoch, the unit iat and exp are read in: an iat of 1000 gives an
		// exp of 4600.
		long now = System.currentTimeMillis() / 1000;
		String header = "{\"typ\":\"JWT\",\"alg\":\"HS256\"}";
		// quote escapes the customer id, so a quote mark inside it cannot break the JSON.
		String payload = "{\"iss\":" + JSONObject.quote(customerId) + ",\"iat\":" + now
				+ ",\"exp\":" + (now + LIFETIME_SECONDS) + "}";
		String signed = encode(header.getBytes("UTF-8")) + "." + encode(payload.getBytes("UTF-8"));

		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(apiKey.getBytes("UTF-8"), "HmacSHA256"));
		return signed + "." + encode(mac.doFinal(signed.getBytes("UTF-8")));
	}

	private static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
