package com.prirovel.mobile.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.gartaro.mobile.JWTRequestToken;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerificationRulesTest {
    private static final String CUSTOMER = "5f0e8a52-3c1d-4b7e-9a26-d84c1b7f0e93";

    @Test
    public void hashCashStampsMeetTheirBitsAndCancelGivesUp() throws Exception {
        String stamp = new HashCash().computeStamp(12, "challenge");
        assertTrue(stamp.startsWith("challenge:"));
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(stamp.getBytes("UTF-8"));
        assertTrue(HashCash.leadingZeroBits(digest) >= 12);
        assertEquals(0, digest[0]);

        HashCash hashCash = new HashCash();
        AtomicReference<String> result = new AtomicReference<>("running");
        Thread worker = new Thread(() -> {
            try {
                result.set(hashCash.computeStamp(160, "challenge"));
            } catch (Exception e) {
                result.set(e.toString());
            }
        });
        worker.start();
        while (worker.isAlive()) {
            hashCash.cancel();
            worker.join(10);
        }
        assertNull(result.get());
    }

    @Test
    public void requestTokenTakesTheAppsJwtAndRefusesMalformedOnes() throws Exception {
        RequestToken token = new RequestToken(new JWTRequestToken(CUSTOMER, "key").toJWTString());
        assertEquals(CUSTOMER, token.issuer);
        assertTrue(token.expiresAt > token.issuedAt);

        String goodHeader = "{\"typ\":\"JWT\",\"alg\":\"HS256\"}";
        String goodPayload = "{\"iss\":\"" + CUSTOMER + "\",\"iat\":1,\"exp\":2}";
        // "??" encodes to an '_', which only the URL-safe alphabet of JWTs has
        assertEquals(CUSTOMER, jwt(goodHeader, "{\"iss\":\"" + CUSTOMER + "\",\"iat\":1,\"exp\":2,\"n\":\"??\"}").issuer);
        assertThrows(RequestToken.Base64DecodeException.class, () -> new RequestToken("x.e30.sig"));
        assertThrows(IllegalArgumentException.class, () -> jwt("{\"typ\":\"JWS\",\"alg\":\"HS256\"}", goodPayload));
        assertThrows(IllegalArgumentException.class, () -> jwt("{\"typ\":\"JWT\",\"alg\":\"none\"}", goodPayload));
        assertThrows(RequestToken.IllegalTimestampException.class,
                () -> jwt(goodHeader, "{\"iss\":\"" + CUSTOMER + "\",\"iat\":2,\"exp\":2}"));
        assertThrows(RequestToken.IllegalIDException.class,
                () -> jwt(goodHeader, "{\"iss\":\"YOUR_CUSTOMER_ID\",\"iat\":1,\"exp\":2}"));
    }

    private static RequestToken jwt(String header, String payload) throws Exception {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return new RequestToken(Base64.encodeToString(header.getBytes(), flags) + "."
                + Base64.encodeToString(payload.getBytes(), flags) + ".sig");
    }

    @Test
    public void phoneNumbersAndCodesAreNormalized() throws Exception {
        assertEquals("12345", Verification.normalizePhoneNumber("+00 12 345"));
        assertEquals("4420", Verification.normalizePhoneNumber("0044 20"));

        Verification verification = new AutoSMSVerification(RuntimeEnvironment.getApplication(), (RequestToken) null, null);
        assertEquals("5994471ABB01112AFCC18159F6CC74B4F511B99806DA59B3CAF5A9C173CACFC5",
                verification.hashVerificationCode("12345"));
        assertEquals("5994471ABB01112AFCC18159F6CC74B4F511B99806DA59B3CAF5A9C173CACFC5", verification.verificationCode);
    }

    @Test
    public void stageDescriptionsFollowTheCodes() {
        assertEquals("Setup", VerificationStage.getDescription(VerificationStage.SETUP));
        assertEquals("RequestToken", VerificationStage.getDescription(VerificationStage.REQUEST_TOKEN));
        assertEquals("Finalize", VerificationStage.getDescription(VerificationStage.FINALIZE));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> VerificationStage.getDescription(4));
    }
}
