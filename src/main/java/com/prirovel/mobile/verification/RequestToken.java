/*
 * Parses a dot-separated JWT request token. The first part is a base64url JSON header that must
 * declare typ JWT and alg HS256; the second is a payload that supplies iss, iat and exp. The times
 * must run forward and the issuer must parse as a UUID; only then are the fields and the unchanged
 * raw string stored.
 */
package com.prirovel.mobile.verification;

import android.util.Base64;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RequestToken is used as a wrapper for a verification request
 * token.  It performs syntactic checking on the JWT (but not cryptographic checking),
 * and parses the metadata inside the JWT
 */
public class RequestToken {
    /**
     * All three exceptions extend IllegalArgumentException, so a caller that catches that type
     * catches every rejection here, along with the plain ones thrown for typ and alg.
     */
    public static class Base64DecodeException extends IllegalArgumentException {
        private static final long serialVersionUID = 4707171702796517622L;
        public Base64DecodeException(String s) {
            super (s);
        }
        public Base64DecodeException(String s, Throwable t) {
            super(s,t);
        }
    }
    public static class IllegalTimestampException
        extends IllegalArgumentException {

            private static final long serialVersionUID = 2121211689922995199L;

            public IllegalTimestampException(String s) {
            super(s);
        }
        public IllegalTimestampException(String s, Throwable t) {
            super(s,t);
        }
    }
    public static class IllegalIDException extends IllegalArgumentException {
        private static final long serialVersionUID = 5064693840873534349L;
        public IllegalIDException(String s) {
            super(s);
        }
        public IllegalIDException(String s, Throwable t) {
            super(s,t);
        }
    }

    final String issuer;
    /**
     * Claims read as int; the constructor guarantees issuedAt is strictly less than expiresAt.
     */
    final int issuedAt;
    final int expiresAt;
    final String rawToken;

    public RequestToken(String jwtRequestToken) throws JSONException, IllegalTimestampException, IllegalIDException {
        int issuedAt, expiresAt;
        // Splitting on "." yields header, payload and signature; decoding below needs at least the
        // first two parts.
        String[] fields = jwtRequestToken.split("\\.");
        String headerPart;
        String payloadPart;
        try {
            // All decoding errors are reported
            // as a single exception class.
            headerPart = new String(Base64.decode(fields[0], Base64.URL_SAFE));
            // new String(byte[]) uses the default charset, which is UTF-8 on Android.
            payloadPart = new String(Base64.decode(fields[1], Base64.URL_SAFE));
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on bad input; that cause and its
            // message are not kept.
            throw new Base64DecodeException("");
        }
        JSONObject header = new JSONObject(headerPart);
        // getString throws JSONException when alg or typ is absent, so both must be present before
        // either is compared.
        String alg = header.getString("alg");
        if (!"JWT".equalsIgnoreCase(header.getString("typ"))) {
            throw new IllegalArgumentException("");
        }
        if (!"HS256".equalsIgnoreCase(alg)) {
            throw new IllegalArgumentException("");
        }
        // Leave signature[2] alone
        JSONObject payload = new JSONObject(payloadPart);
        issuedAt = payload.getInt("iat");
        expiresAt = payload.getInt("exp");
        String issuer = payload.getString("iss");
        // Equal times are rejected too: for example, iat 100 and exp 100 throw.
        if (issuedAt >= expiresAt) {
            throw new IllegalTimestampException("");
        }
        // The issuer must be a UUID.
        try {
            // The UUID is parsed only to validate the issuer; the stored value is the original
            // string.
            UUID.fromString(issuer);
        } catch (IllegalArgumentException e) {
            throw new IllegalIDException("");
        }

        this.issuer = issuer;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.rawToken = jwtRequestToken;
    }
}
