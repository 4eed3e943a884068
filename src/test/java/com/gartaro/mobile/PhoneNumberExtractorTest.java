/*
 * Checks PhoneNumberExtractor against a shadowed TelephonyManager, building a new extractor after
 * every change to the phone type, the country codes or the line number.
 */
package com.gartaro.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberExtractorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager phone =
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

    @Test
    public void nonCdmaPhonesDropTheNetworkCountrysPrefixOnlyWhenTheNumberCarriesIt() {
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setNetworkCountryIso("gb");
        phone.setSimCountryIso("us");
        // GSM takes the country from the network, gb, not from the SIM, so 44 is expected and is
        // stripped from this number along with its punctuation.
        phone.setLine1Number("+44 (20) 7946-0018");
        assertEquals("44", new PhoneNumberExtractor(context).getCountryCode());
        assertEquals("2079460018", new PhoneNumberExtractor(context).getRegionalPhoneNumber());

        phone.setLine1Number("020 7946 0018");
        assertEquals("02079460018", new PhoneNumberExtractor(context).getRegionalPhoneNumber());
        // The prefix is removed only when the number is written with +, so here every one of the
        // eleven digits survives.
        phone.setLine1Number("4420 7946 001"); // national, though it starts like the calling code
        assertEquals("44207946001", new PhoneNumberExtractor(context).getRegionalPhoneNumber());

        // An unknown ISO code gives an empty country code, and a missing line number gives an
        // empty number, not an exception.
        phone.setNetworkCountryIso("xx");
        assertEquals("", new PhoneNumberExtractor(context).getCountryCode());
        phone.setLine1Number(null);
        assertEquals("", new PhoneNumberExtractor(context).getRegionalPhoneNumber());
    }

    @Test
    public void cdmaPhonesTakeTheSimCountryAndKeepEveryDigit() {
        // CDMA takes the SIM country, us, so the code is 1, and the number keeps that leading 1 as
        // the first of eleven digits.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        phone.setNetworkCountryIso("gb");
        phone.setSimCountryIso("us");
        phone.setLine1Number("+1 555 010 0199");
        assertEquals("1", new PhoneNumberExtractor(context).getCountryCode());
        assertEquals("15550100199", new PhoneNumberExtractor(context).getRegionalPhoneNumber());
    }
}
