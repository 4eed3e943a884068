/*
 * Uses the verification SDK directly, without the app's screens, against the same stub
 * VerificationServer. Each Verification gets the token URL and a listener that records stage
 * events as strings. It is started with startAsync and then driven from the phone side, by an SMS
 * or a ringing call. The local await polls until an event appears and then requires it to be the
 * latest one, so stage order is checked as the run goes. The last test calls RestClient itself to
 * check that the server enforces the proof-of-work bits.
 */
package com.prirovel.mobile.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.phone.SmsNetwork;
import stubs.server.VerificationServer;

/** The SDK as a library caller uses it, with its own listener. */
@RunWith(RobolectricTestRunner.class)
public class VerificationApiTest {
    private static final String URL = System.getProperty("prirovel.rest.url");
    private static final String CUSTOMER = System.getProperty("prirovel.customer.id");

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback becomes a string such as start 2 or ok 2, which await and the order checks
     * match on.
     */
    private final VerificationListener listener = new VerificationListener() {
        public void onSuccess() { events.add("success"); }
        public void onStageStart(int stageCode) { events.add("start " + stageCode); }
        public void onStageSuccess(int stageCode) { events.add("ok " + stageCode); }
        public void onStageFailure(int stageCode) { events.add("failure " + stageCode); }
    };
    private VerificationServer server;

    @Before
    public void setUp() throws Exception {
        server = VerificationServer.start(java.net.URI.create(URL).getPort(), CUSTOMER,
                System.getProperty("prirovel.api.key"), 8);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "8af3c2d1e5b74f60");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aVerificationFetchesItsRequestTokenCompletesAndLeavesTheEncryptedLog() throws Exception {
        Verification verification = new AutoSMSVerification(context, URL + "/request-token", listener);
        verification.setPhoneNumber("+1 555 010 0199");
        verification.startAsync();
        VerificationServer.Sent sms = server.outbox.poll(20, TimeUnit.SECONDS);
        // Stage 3 has begun, so the SMS is delivered only while the run is waiting for it.
        await("start 3");
        SmsNetwork.deliver(context, "+15550000000", sms.text);
        await("success");

        // Stages 0 to 3 each start and succeed in order before the overall success.
        assertEquals(Arrays.asList("start 0", "ok 0", "start 1", "ok 1", "start 2", "ok 2", "start 3", "ok 3",
                "success"), events);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The run leaves a 256-byte encrypted.key and a non-empty encrypted.log in public
        // Downloads; the log's length must be a whole number of 16-byte blocks.
        assertEquals(256, new File(downloads, "encrypted.key").length());
        assertEquals(0, new File(downloads, "encrypted.log").length() % 16);
        assertFalse(new File(downloads, "encrypted.log").length() == 0);
    }

    @Test
    public void cancelEndsARunWithoutSuccessAndStopsListening() throws Exception {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        for (Verification verification : Arrays.asList(new AutoVoiceVerification(context, URL + "/request-token", listener),
                new SSTVoiceVerification(context, URL + "/request-token", listener))) {
            // Each pass starts from an empty event list and an idle phone.
            events.clear();
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
            verification.setPhoneNumber("+15550100199");
            verification.startAsync();
            VerificationServer.Sent call = server.outbox.poll(20, TimeUnit.SECONDS);
            await("start 3");

            verification.cancel();
            Thread.sleep(500); // the waiting thread ends and lets the phone go
            // After the cancel, even the right caller must not complete the run.
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+" + call.text);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(verification.isActive());
            assertFalse(events.contains("success"));
            // The call is left ringing rather than ended, and phone state is no longer listened
            // to.
            assertEquals(TelephonyManager.CALL_STATE_RINGING, telephony.getCallState());
            assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
        }
    }

    @Test
    public void autoSmsCancelledBeforeItsReceiverIsRegisteredEndsQuietly() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on any thread; the previous handler is put back in finally so
        // that other tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Verification verification = new AutoSMSVerification(context, URL + "/request-token", listener);
            verification.setPhoneNumber("+15550100199");
            verification.startAsync();
            server.outbox.poll(20, TimeUnit.SECONDS);
            Thread.sleep(500); // the worker now waits for the SMS; the main looper has not run
            verification.cancel();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // Any exception from the worker or the looper would be in crashes, and its text
            // becomes the failure message.
            assertTrue(crashes.toString(), crashes.isEmpty());
            assertFalse(events.contains("success"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void sstVoiceCompletesWithoutAnAppView() throws Exception {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Verification verification = new SSTVoiceVerification(context, URL + "/request-token", listener);
        verification.setPhoneNumber("+15550100199");
        verification.startAsync();
        VerificationServer.Sent call = server.outbox.poll(20, TimeUnit.SECONDS);
        await("start 3");

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+" + call.text);
        await("success");
        // Hanging up and then moving the main looper clock 2 s ahead must bring the ringer back to
        // normal.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void theServerTakesOnlyStampsThatMeetTheirBits() throws Exception {
        // Calls RestClient directly: first a request token, then a start response holding the
        // challenge, its bit count and a start id.
        RequestToken token = RestClient.fetchRequestToken(context, URL + "/request-token");
        RestClient.StartResponse start = RestClient.startVerification(context, token.issuer);
        String weak = null;
        // Tries challenge:w0, w1 and on until one digest falls short of numBits. w is never a hex
        // digit, so none of these is a stamp that computeStamp could produce. A digest meets n
        // bits with chance 1 in 2^n, so the first try usually falls short.
        for (int i = 0; weak == null; i++) {
            String stamp = start.challengeToken + ":w" + i;
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(stamp.getBytes("UTF-8"));
            weak = HashCash.leadingZeroBits(digest) < start.numBits ? stamp : null;
        }
        // Copied into an effectively final variable so the lambda can use it.
        String weakStamp = weak;
        // The server rejects a stamp that is short of the bits with an HttpException.
        assertThrows(HttpException.class,
                () -> RestClient.initiateSms(context, token, start.startId, "15550100199", weakStamp, 0));

        // A stamp from HashCash, which has the required bits, is accepted and returns an SMS id.
        String stamp = new HashCash().computeStamp(start.numBits, start.challengeToken);
        assertNotNull(RestClient.initiateSms(context, token, start.startId, "15550100199", stamp, 0).smsId);
    }

    private void await(String event) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls the main looper for up to 20 s.
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The awaited event must also be the latest, so both a timeout and an unexpected later
        // event fail here.
        assertEquals(event, events.get(events.size() - 1));
    }
}
