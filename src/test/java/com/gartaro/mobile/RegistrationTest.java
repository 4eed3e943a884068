/*
 * Drives VerificationActivity against a stub VerificationServer. Each test picks a verification
 * type in the spinner and clicks Confirm, then takes what the server sent from its outbox. It then
 * plays the phone side, either an SMS through SmsNetwork or a ringing call on the shadow
 * TelephonyManager. The work runs on real threads, so await pumps the main looper until the screen
 * shows the expected state.
 */
package com.gartaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.gartaro.mobile.custom.ProgressWheel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import stubs.phone.SmsNetwork;
import stubs.server.VerificationServer;

/** Each registration job, from the Confirm button against the stub verification server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * The stub server must listen on the port that the app's REST URL points at, so the port comes
     * from that same property.
     */
    static final int PORT = URI.create(System.getProperty("prirovel.rest.url")).getPort();
    private static final String COMPLETE = "Registration complete, app is ready for use.";
    private static final String FAILED = "Failed to register, please try again later";

    private final Context context = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    private final ShadowTelephonyManager phone = shadowOf(telephony);
    private VerificationServer server;
    private VerificationActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test with the configured customer and key; tearDown stops it so that
        // the next test can bind the same port.
        server = VerificationServer.start(PORT, System.getProperty("prirovel.customer.id"),
                System.getProperty("prirovel.api.key"), 8);
        // The Android ID that the unknown-caller report must carry as device_id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "8af3c2d1e5b74f60");
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setNetworkCountryIso("us");
        phone.setLine1Number("+1 555 010 0199");
        // Created only after the phone is set up, so the fields are filled from that number.
        activity = Robolectric.setupActivity(VerificationActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void autoSmsRegistersTheNumber() throws Exception {
        VerificationServer.Sent sms = confirm("AutoSMS");
        assertEquals("sms", sms.kind);
        assertEquals("15550100199", sms.to);
        await(() -> view(R.id.ts_register_status_init_check).getVisibility() == View.VISIBLE
                && text(R.id.ts_register_status_init).equals("Starting registration"));
        // 360 * 29 / 30 is 348 in integer arithmetic; the wheel must reach it before the SMS is
        // delivered.
        await(() -> ((ProgressWheel) view(R.id.progressBarTwo)).getProgress() == 360 * 29 / 30);

        // Hands the server's message text to the app as an incoming SMS from another number.
        SmsNetwork.deliver(context, "+15550000000", sms.text);
        assertCompleted();
    }

    @Test
    public void autoVoiceRegistersTheNumberAndEndsTheCall() throws Exception {
        VerificationServer.Sent call = confirm("AutoVoice");
        assertEquals("call", call.kind);
        // A call is noticed only once the app listens to phone state, so it rings only after a
        // listener exists.
        await(() -> phone.getListener() != null);

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+" + call.text);
        // The call is back to idle straight after ringing, so the app has ended it.
        assertEquals(TelephonyManager.CALL_STATE_IDLE, telephony.getCallState());
        assertCompleted();
    }

    @Test
    public void sstVoiceSilencesTheRingerUnderTheOverlayDuringTheCall() throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        // Counts the windows already present, so the overlay shows up as exactly one more.
        int views = windows.getViews().size();
        VerificationServer.Sent call = confirm("SSTVoice");
        await(() -> phone.getListener() != null);

        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+" + call.text);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(views + 1, windows.getViews().size());
        assertCompleted();

        // After hang-up the looper clock moves 2 s ahead, so restoring work posted with a delay
        // also runs; the ringer mode and the window count then return to their earlier values.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(views, windows.getViews().size());
    }

    @Test
    public void sstVoiceIsRefusedOnACdmaPhoneWithoutWifi() throws Exception {
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // A CDMA phone whose only connection is mobile data.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        choose("SSTVoice");
        view(R.id.ts_register_confirm_button).performClick();
        assertEquals("Unsupported Operation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The request is refused before anything goes out: the server has sent nothing.
        assertTrue(server.outbox.isEmpty());
    }

    @Test
    public void anEmptyCountryCodeOrNumberShowsItsError() {
        ((EditText) view(R.id.ts_register_country_code_edit_text)).setText("");
        view(R.id.ts_register_confirm_button).performClick();
        assertEquals(context.getString(R.string.err_no_country_code), message(ShadowAlertDialog.getLatestAlertDialog()));

        ((EditText) view(R.id.ts_register_country_code_edit_text)).setText("1");
        ((EditText) view(R.id.ts_register_phone_number_edit_text)).setText("");
        // The country code now holds 1, so this click gets past it to the phone number check.
        view(R.id.ts_register_confirm_button).performClick();
        assertEquals(context.getString(R.string.err_no_phone_number), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void aFailingStartShowsTheFailureAndFreesTheFields() throws Exception {
        server.stop();
        // A server with a random customer and a different key, so the app's credentials no longer
        // match and the start request fails.
        server = VerificationServer.start(PORT, UUID.randomUUID().toString(), "another-key", 8);
        choose("AutoSMS");
        view(R.id.ts_register_confirm_button).performClick();
        await(() -> text(R.id.ts_register_status_init).equals(FAILED));
        assertEquals(context.getResources().getColor(android.R.color.holo_red_dark),
                ((TextView) view(R.id.ts_register_status_init)).getCurrentTextColor());
        // After a failure the inputs are usable again, with the phone input type restored.
        assertTrue(view(R.id.ts_register_phone_number_edit_text).isEnabled());
        assertTrue(view(R.id.ts_register_country_code_edit_text).isEnabled());
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) view(R.id.ts_register_phone_number_edit_text)).getInputType());
    }

    @Test
    public void anUnknownCallerIsReportedWhenNoCodeArrives() throws Exception {
        confirm("AutoVoice");
        await(() -> phone.getListener() != null);
        // A caller number without any code, so no verification can match it.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "unknown");

        await(() -> text(R.id.ts_register_status_final).equals(FAILED));
        // Exactly one report reaches the server, tagged with the seeded Android ID.
        assertEquals(1, server.unknownCallerReports.size());
        assertEquals("8af3c2d1e5b74f60", server.unknownCallerReports.get(0).get("device_id"));
    }

    private VerificationServer.Sent confirm(String type) throws Exception {
        choose(type);
        view(R.id.ts_register_confirm_button).performClick();
        // Waits up to 20 s for the server to send; the number is the prefilled country code 1
        // joined to 5550100199.
        VerificationServer.Sent sent = server.outbox.poll(20, TimeUnit.SECONDS);
        assertEquals("15550100199", sent.to);
        return sent;
    }

    private void choose(String type) {
        Spinner spinner = (Spinner) view(R.id.ts_register_verification_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Matches on the item text; an unknown type leaves the selection as it was.
            if (spinner.getItemAtPosition(i).toString().equals(type)) {
                spinner.setSelection(i);
            }
        }
        // Runs the main looper so that the selection is handled before the next click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertCompleted() throws Exception {
        await(() -> text(R.id.ts_register_status_final).equals(COMPLETE));
        assertEquals(View.VISIBLE, view(R.id.ts_register_status_receive_check).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ts_register_status_final_check).getVisibility());
        assertEquals(context.getResources().getColor(android.R.color.holo_green_dark),
                ((TextView) view(R.id.ts_register_status_final)).getCurrentTextColor());
        // The next activity can start after a delay, so the test waits before taking it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NameActivity.class.getName(), next.getComponent().getClassName());
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Runs the main looper until the condition holds, for 40 s at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call()) {
            // Fails with timed out only once 40 s have passed with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Lets the background threads run between passes.
            Thread.sleep(20);
        }
    }
}
