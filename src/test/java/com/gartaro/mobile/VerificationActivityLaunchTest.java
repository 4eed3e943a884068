/*
 * Opens VerificationActivity through Robolectric, with and without a line number on the shadowed
 * phone, and checks what the first screen shows. The first test also renders the laid-out decor
 * view with native graphics into an ARGB bitmap and writes it out as a PNG. FileOutputStream needs
 * the target directory to exist already.
 */
package com.gartaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Opens the registration screen as the launcher does, and is the start command: it writes a PNG
 * of the screen to target/verification-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerificationActivityLaunchTest {

    @Test
    public void opensPrefilledRegistrationScreen() throws Exception {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setNetworkCountryIso("us");
        phone.setLine1Number("+1 555 010 0199");

        VerificationActivity activity = Robolectric.setupActivity(VerificationActivity.class);

        assertEquals("activate", activity.getSupportActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.action_search).isEnabled());
        assertFalse(menu.findItem(R.id.action_arrow).isEnabled());
        // The line number +1 555 010 0199 with network country us is split into the code 1 and the
        // national part.
        assertEquals("1", text(activity, R.id.ts_register_country_code_edit_text));
        assertEquals("5550100199", text(activity, R.id.ts_register_phone_number_edit_text));
        assertEquals("First, let's confirm your number.", text(activity, R.id.ts_register_text_label));
        // The debug log, which holds the number, stays out of public storage
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "ts_register.log").exists());
        Spinner spinner = (Spinner) activity.findViewById(R.id.ts_register_verification_spinner);
        // One entry each for AutoSMS, AutoVoice and SSTVoice, the types that RegistrationTest
        // chooses.
        assertEquals(3, spinner.getCount());

        View screen = activity.getWindow().getDecorView();
        // setupActivity has already laid the screen out, so the decor view's width and height are
        // its real size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/verification-activity.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void asksForTheNumberWhenThePhoneHasNone() {
        // Nothing is set on the phone here, so no line number is available and the number field
        // stays empty.
        VerificationActivity activity = Robolectric.setupActivity(VerificationActivity.class);
        assertEquals("First, please enter your country code and phone number.",
                text(activity, R.id.ts_register_text_label));
        assertEquals("", text(activity, R.id.ts_register_phone_number_edit_text));
    }

    private static String text(VerificationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
