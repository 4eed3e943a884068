/*
 * Stand-in for the phone network delivering an SMS to the device: the platform's ordered
 * android.provider.Telephony.SMS_RECEIVED broadcast, whose "pdus" extra holds one GSM SMS-DELIVER
 * PDU (3GPP TS 23.040) with a GSM 7-bit body, built here.
 */
package stubs.phone;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;

public final class SmsNetwork {
    private SmsNetwork() {
    }

    /** Body characters must be of the GSM 7-bit alphabet that ASCII shares: letters, digits, ':'. */
    public static void deliver(Context context, String from, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {deliverPdu(from, body)});
        intent.putExtra("format", "3gpp");
        context.sendOrderedBroadcast(intent, null);
    }

    static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        String digits = from.replaceAll("[^0-9]", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        writeSemiOctets(pdu, digits);
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7-bit default alphabet
        writeSemiOctets(pdu, "26121612000000"); // service centre time stamp, zone 0
        pdu.write(body.length());
        int bits = 0;
        int septets = 0;
        for (char c : body.toCharArray()) {
            septets |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(septets & 0xff);
                septets >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(septets);
        }
        return pdu.toByteArray();
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf;
            out.write(high << 4 | low);
        }
    }
}
