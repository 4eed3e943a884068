/*
 * Reads the device's line number and country calling code from the Android telephony service, and
 * returns the number in national form. The constructor caches the TelephonyManager, and both
 * public methods query it on every call instead of storing results. getRegionalPhoneNumber strips
 * non-digit characters and, on non-CDMA phones, removes the calling code that getCountryCode finds
 * by looking up the country's two-letter ISO code in a static table. An absent line number or an
 * unmapped country yields an empty string rather than null.
 */
package com.gartaro.mobile;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no state beyond the context and telephony service set at construction, so each call
 * reflects the current SIM and network.
 */
public class PhoneNumberExtractor
{

    /**
     * Used only in the constructor to reach the telephony system service.
     */
    Context mContext;
    /**
     * Shared by every query method; it is set once in the constructor and never reassigned here.
     */
    TelephonyManager mTelephonyManager;

    public PhoneNumberExtractor(Context context)
    {
        this.mContext = context;
        // getSystemService returns Object, so the result is cast to the type that
        // TELEPHONY_SERVICE names.
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns the line number as digits and dots only, without the calling code that an
     * international number carries on non-CDMA phones. Returns "" when the platform reports no
     * line number.
     */
    public String getRegionalPhoneNumber()
    {
        String szPhoneNumber = mTelephonyManager.getLine1Number();
        // The null test must come first so that length() is never called on a null reference.
        if (szPhoneNumber == null || szPhoneNumber.length() == 0)
        {
            return "";
        }

        // Only a number in international form, which the platform gives with a leading plus sign,
        // carries the calling code; a national number may merely start with the same digits.
        boolean international = szPhoneNumber.trim().startsWith("+");

        // Runs after the plus-sign test because this pattern deletes the plus along with spaces,
        // dashes and brackets; for example "+44 20 7946 0000" becomes "442079460000" and "(555)
        // 010-0199" becomes "5550100199".
        szPhoneNumber = szPhoneNumber.replaceAll("[^\\d.]", "");

        // The Boolean is unboxed here; it is true for every phone type except CDMA, so GSM, SIP
        // and no-radio devices all take this branch.
        if (this.needsCountryCodeSeparation())
        {
            // An unmapped country gives "", and because every string starts with "", the substring
            // below then cuts zero characters and leaves the number unchanged.
            String szCountryCode = this.getCountryCode();
            // Strip the country code prefix only when the number actually carries it
            if (international && szPhoneNumber.startsWith(szCountryCode))
            {
                // Worked case: a GSM phone on a network reporting "gb" gets code "44", so
                // "442079460000" becomes "2079460000"; no national trunk prefix is added back.
                szPhoneNumber = szPhoneNumber.substring(szCountryCode.length());
            }
        }
        return szPhoneNumber;
    }


    public String getCountryCode()
    {
        String szCountryCode;
        // CDMA phones take the country from the SIM, and all other types from the network the
        // device is registered on, so a phone roaming abroad gets the visited country's code; a
        // "+44" number roaming in France looks up "33", finds no match and keeps its 44.
        if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
        {
            szCountryCode = mTelephonyManager.getSimCountryIso();
        }
        else
        {
            szCountryCode = mTelephonyManager.getNetworkCountryIso();
        }


        String code = countryCodeMap.get(szCountryCode.toUpperCase(Locale.US));
        // Unmapped or empty ISO codes fall back to "", so getRegionalPhoneNumber can call
        // startsWith on the result without a null check.
        if (code == null) code = "";

        return code;
    }


    /**
     * Returns a boxed Boolean that is never null; the if/else amounts to comparing the phone type
     * against CDMA.
     */
    private Boolean needsCountryCodeSeparation()
    {
        if (mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
        {
                return true;
        }
        else
        {
                return false;
        }
    }



    /**
     * Filled once by the static block when the class loads and only read afterwards, so all
     * instances share it. Keys are upper-case two-letter region codes, and values are calling
     * codes without the plus sign. Several regions share one value, so the table cannot be
     * inverted to find a region from a code.
     */
    private final static Map<String, String> countryCodeMap = new HashMap<String, String>();
    static {
        countryCodeMap.put("AF", "93");
        countryCodeMap.put("AL", "355");
        countryCodeMap.put("DZ", "213");
        countryCodeMap.put("AD", "376");
        countryCodeMap.put("AO", "244");
        countryCodeMap.put("AQ", "672");
        countryCodeMap.put("AR", "54");
        countryCodeMap.put("AM", "374");
        countryCodeMap.put("AW", "297");
        countryCodeMap.put("AU", "61");
        countryCodeMap.put("AT", "43");
        countryCodeMap.put("AZ", "994");
        countryCodeMap.put("BH", "973");
        countryCodeMap.put("BD", "880");
        countryCodeMap.put("BY", "375");
        countryCodeMap.put("BE", "32");
        countryCodeMap.put("BZ", "501");
        countryCodeMap.put("BJ", "229");
        countryCodeMap.put("BT", "975");
        countryCodeMap.put("BO", "591");
        countryCodeMap.put("BA", "387");
        countryCodeMap.put("BW", "267");
        countryCodeMap.put("BR", "55");
        countryCodeMap.put("BN", "673");
        countryCodeMap.put("BG", "359");
        countryCodeMap.put("BF", "226");
        countryCodeMap.put("MM", "95");
        countryCodeMap.put("BI", "257");
        countryCodeMap.put("KH", "855");
        countryCodeMap.put("CM", "237");
        // CA, PR and US all map to "1", so a North American international number loses the same
        // leading digit whichever of them the network reports.
        countryCodeMap.put("CA", "1");
        countryCodeMap.put("CV", "238");
        countryCodeMap.put("CF", "236");
        countryCodeMap.put("TD", "235");
        countryCodeMap.put("CL", "56");
        countryCodeMap.put("CN", "86");
        countryCodeMap.put("CX", "61");
        countryCodeMap.put("CC", "61");
        countryCodeMap.put("CO", "57");
        countryCodeMap.put("KM", "269");
        countryCodeMap.put("CG", "242");
        countryCodeMap.put("CD", "243");
        countryCodeMap.put("CK", "682");
        countryCodeMap.put("CR", "506");
        countryCodeMap.put("HR", "385");
        countryCodeMap.put("CU", "53");
        countryCodeMap.put("CY", "357");
        countryCodeMap.put("CZ", "420");
        countryCodeMap.put("DK", "45");
        countryCodeMap.put("DJ", "253");
        countryCodeMap.put("TL", "670");
        countryCodeMap.put("EC", "593");
        countryCodeMap.put("EG", "20");
        countryCodeMap.put("SV", "503");
        countryCodeMap.put("GQ", "240");
        countryCodeMap.put("ER", "291");
        countryCodeMap.put("EE", "372");
        countryCodeMap.put("ET", "251");
        countryCodeMap.put("FK", "500");
        countryCodeMap.put("FO", "298");
        countryCodeMap.put("FJ", "679");
        countryCodeMap.put("FI", "358");
        countryCodeMap.put("FR", "33");
        countryCodeMap.put("PF", "689");
        countryCodeMap.put("GA", "241");
        countryCodeMap.put("GM", "220");
        countryCodeMap.put("GE", "995");
        countryCodeMap.put("DE", "49");
        countryCodeMap.put("GH", "233");
        countryCodeMap.put("GI", "350");
        countryCodeMap.put("GR", "30");
        countryCodeMap.put("GL", "299");
        countryCodeMap.put("GT", "502");
        countryCodeMap.put("GN", "224");
        countryCodeMap.put("GW", "245");
        countryCodeMap.put("GY", "592");
        countryCodeMap.put("HT", "509");
        countryCodeMap.put("HN", "504");
        countryCodeMap.put("HK", "852");
        countryCodeMap.put("HU", "36");
        countryCodeMap.put("IN", "91");
        countryCodeMap.put("ID", "62");
        countryCodeMap.put("IR", "98");
        countryCodeMap.put("IQ", "964");
        countryCodeMap.put("IE", "353");
        // IM shares "44" with GB, and VA shares "39" with IT; duplicate values are harmless
        // because lookups only go from region to code.
        countryCodeMap.put("IM", "44");
        countryCodeMap.put("IL", "972");
        countryCodeMap.put("IT", "39");
        countryCodeMap.put("CI", "225");
        countryCodeMap.put("JP", "81");
        countryCodeMap.put("JO", "962");
        // KZ and RU both map to the one-digit "7", so stripping removes only the first digit of an
        // international number from either region.
        countryCodeMap.put("KZ", "7");
        countryCodeMap.put("KE", "254");
        countryCodeMap.put("KI", "686");
        countryCodeMap.put("KW", "965");
        countryCodeMap.put("KG", "996");
        countryCodeMap.put("LA", "856");
        countryCodeMap.put("LV", "371");
        countryCodeMap.put("LB", "961");
        countryCodeMap.put("LS", "266");
        countryCodeMap.put("LR", "231");
        countryCodeMap.put("LY", "218");
        countryCodeMap.put("LI", "423");
        countryCodeMap.put("LT", "370");
        countryCodeMap.put("LU", "352");
        countryCodeMap.put("MO", "853");
        countryCodeMap.put("MK", "389");
        countryCodeMap.put("MG", "261");
        countryCodeMap.put("MW", "265");
        countryCodeMap.put("MY", "60");
        countryCodeMap.put("MV", "960");
        countryCodeMap.put("ML", "223");
        countryCodeMap.put("MT", "356");
        countryCodeMap.put("MH", "692");
        countryCodeMap.put("MR", "222");
        countryCodeMap.put("MU", "230");
        countryCodeMap.put("YT", "262");
        countryCodeMap.put("MX", "52");
        countryCodeMap.put("FM", "691");
        countryCodeMap.put("MD", "373");
        countryCodeMap.put("MC", "377");
        countryCodeMap.put("MN", "976");
        countryCodeMap.put("ME", "382");
        countryCodeMap.put("MA", "212");
        countryCodeMap.put("MZ", "258");
        countryCodeMap.put("NA", "264");
        countryCodeMap.put("NR", "674");
        countryCodeMap.put("NP", "977");
        countryCodeMap.put("NL", "31");
        countryCodeMap.put("AN", "599");
        countryCodeMap.put("NC", "687");
        countryCodeMap.put("NZ", "64");
        countryCodeMap.put("NI", "505");
        countryCodeMap.put("NE", "227");
        countryCodeMap.put("NG", "234");
        countryCodeMap.put("NU", "683");
        countryCodeMap.put("KP", "850");
        countryCodeMap.put("NO", "47");
        countryCodeMap.put("OM", "968");
        countryCodeMap.put("PK", "92");
        countryCodeMap.put("PW", "680");
        countryCodeMap.put("PA", "507");
        countryCodeMap.put("PG", "675");
        countryCodeMap.put("PY", "595");
        countryCodeMap.put("PE", "51");
        countryCodeMap.put("PH", "63");
        countryCodeMap.put("PN", "870");
        countryCodeMap.put("PL", "48");
        countryCodeMap.put("PT", "351");
        countryCodeMap.put("PR", "1");
        countryCodeMap.put("QA", "974");
        countryCodeMap.put("RO", "40");
        countryCodeMap.put("RU", "7");
        countryCodeMap.put("RW", "250");
        countryCodeMap.put("BL", "590");
        countryCodeMap.put("WS", "685");
        countryCodeMap.put("SM", "378");
        countryCodeMap.put("ST", "239");
        countryCodeMap.put("SA", "966");
        countryCodeMap.put("SN", "221");
        countryCodeMap.put("RS", "381");
        countryCodeMap.put("SC", "248");
        countryCodeMap.put("SL", "232");
        countryCodeMap.put("SG", "65");
        countryCodeMap.put("SK", "421");
        countryCodeMap.put("SI", "386");
        countryCodeMap.put("SB", "677");
        countryCodeMap.put("SO", "252");
        countryCodeMap.put("ZA", "27");
        countryCodeMap.put("KR", "82");
        countryCodeMap.put("ES", "34");
        countryCodeMap.put("LK", "94");
        countryCodeMap.put("SH", "290");
        countryCodeMap.put("PM", "508");
        countryCodeMap.put("SD", "249");
        countryCodeMap.put("SR", "597");
        countryCodeMap.put("SZ", "268");
        countryCodeMap.put("SE", "46");
        countryCodeMap.put("CH", "41");
        countryCodeMap.put("SY", "963");
        countryCodeMap.put("TW", "886");
        countryCodeMap.put("TJ", "992");
        countryCodeMap.put("TZ", "255");
        countryCodeMap.put("TH", "66");
        countryCodeMap.put("TG", "228");
        countryCodeMap.put("TK", "690");
        countryCodeMap.put("TO", "676");
        countryCodeMap.put("TN", "216");
        countryCodeMap.put("TR", "90");
        countryCodeMap.put("TM", "993");
        countryCodeMap.put("TV", "688");
        countryCodeMap.put("AE", "971");
        countryCodeMap.put("UG", "256");
        countryCodeMap.put("GB", "44");
        countryCodeMap.put("UA", "380");
        countryCodeMap.put("UY", "598");
        countryCodeMap.put("US", "1");
        countryCodeMap.put("UZ", "998");
        countryCodeMap.put("VU", "678");
        countryCodeMap.put("VA", "39");
        countryCodeMap.put("VE", "58");
        countryCodeMap.put("VN", "84");
        countryCodeMap.put("WF", "681");
        countryCodeMap.put("YE", "967");
        countryCodeMap.put("ZM", "260");
        // Only regions listed here ever have a code stripped; adding a region means adding a put
        // call in this block, and a wrong value would strip the wrong leading digits from
        // international numbers.
        countryCodeMap.put("ZW", "263");
    }
}
