/*
 * Verifies a phone number by catching the incoming SMS that carries the code. initiateVerification
 * asks RestClient to send the SMS and marks it requested. handleInitiateResponse then stores the
 * prefix the message must start with, posts a message so the receiver is registered on the
 * handler's thread, and starts a thread that waits on lock for up to 30 seconds. When SmsReceiver
 * gets a matching message, it hashes the code, marks the SMS received, wakes the waiter and
 * submits the code on a new thread. The waiter always unregisters the receiver, and it reports a
 * FINALIZE failure if the run is still active and no SMS came.
 */
package com.prirovel.mobile.verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

import com.prirovel.mobile.verification.RestClient.Initiation;
import com.prirovel.mobile.verification.RestClient.SmsInitiation;

import org.apache.http.HttpException;
import org.json.JSONException;

/**
 * A class implementing automatic SMS verification.
 */
public class AutoSMSVerification extends Verification {
    private static final String logTag = AutoSMSVerification.class.getSimpleName();

    /**
     * Action of the system broadcast that carries incoming SMS PDUs; the receiver filters on it
     * and also rechecks it in onReceive.
     */
    private static String smsAction =
            "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this object, so the
     * receiver is registered on that thread rather than on whichever thread calls
     * handleInitiateResponse.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Once the run has stopped, a queued message is left unhandled, so no receiver is
            // registered for a finished run.
            if (!running) {
                return false;
            }
            // Message 55: register the SMS receiver
            if (msg.what == 55) {
                registerSmsReceiver();
                return true;
            }
            return false;
        }
    });

    /**
     * Tracks one run: NOT_REQUESTED until initiateVerification succeeds, REQUESTED while a
     * matching SMS can be accepted, and RECEIVED once a code is hashed; clearSubclassState resets
     * it.
     */
    private static enum SmsState {
        SMS_NOT_REQUESTED,
        SMS_REQUESTED,
        SMS_RECEIVED;
    }
    private SmsState smsState = SmsState.SMS_NOT_REQUESTED;

    /**
     * Monitor shared by the waiting thread, the receiver and onCancelled; any notify on it ends
     * the 30-second wait early.
     */
    private Object lock = new Object();
    private final SmsReceiver smsReceiver = new SmsReceiver();
    /**
     * Every message body must start with this prefix to count as the verification SMS; the value
     * comes from the server's smsId.
     */
    private String expectedPrefix;

    static {
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.KITKAT) {
            smsAction = "android.provider.Telephony.SMS_RECEIVED";
        }
    }

    /**
     * Construct an instance.
     *
     * @param context            A Context reference
     * @param requestToken       A RequestToken instance
     * @param listener           A VerificationListener instance
     */
    public AutoSMSVerification (Context context, RequestToken requestToken,
                                VerificationListener listener) {
        super(context, requestToken, listener);
    }

    /**
     * Construct an instance.
     *
     * @param context            A Context reference
     * @param requestTokenURL    A URL resolving to the request token
     * @param listener           A VerificationListener instance
     */
    public AutoSMSVerification (Context context, String requestTokenURL,
                                VerificationListener listener) {
        super(context, requestTokenURL, listener);
    }

    /**
     * Handle initiate response.  Send a message to ourself to register
     * the receiver, and start the thread which awaits the SMS.
     */
    @Override
    void handleInitiateResponse(Initiation untypedResponse) {
        // The cast assumes the response is an SmsInitiation, as returned by RestClient.initiateSms
        // in initiateVerification.
        SmsInitiation response = (SmsInitiation)untypedResponse;
        expectedPrefix = response.smsId;
        EncryptedLogger.logDebug(logTag, "$MSG28 " + expectedPrefix);
        // Registration is posted to the handler instead of done here, so it runs on the handler's
        // Looper thread.
        handler.obtainMessage(55).sendToTarget();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        // Returns after 30 seconds or when the receiver or onCancelled calls
                        // notify on lock; smsState, read below, tells which of these happened.
                        lock.wait(30000L);
                    }
                    EncryptedLogger.logDebug(logTag,
                                    "$MSG29 " + smsState.toString());
                } catch (InterruptedException e) {
                    EncryptedLogger.logDebug(logTag, "", e);
                } finally {
                    // Runs on every exit path, so the receiver is unregistered after success,
                    // timeout, cancellation or interruption.
                    unregisterSmsReceiver();
                    if (running) {
                        // When running is false nothing is reported here; only a still-active run
                        // that got no SMS fails.
                        if (smsState != SmsState.SMS_RECEIVED) {
                            notifyStageFailure(VerificationStage.FINALIZE);
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * Initiate autoSMS verification.
     */
    @Override
    Initiation initiateVerification(RequestToken requestToken, String startId,
                                    String phoneNumber, String hashCash,
                                    int networkType)
            throws IOException, HttpException, JSONException {
        Initiation response = RestClient.initiateSms(context, requestToken,
                startId,
                phoneNumber, hashCash,
                networkType);
        // Set only after the request returns without throwing; until then SmsReceiver ignores
        // every message.
        smsState = SmsState.SMS_REQUESTED;
        return response;
    }

    // @see Verification#clearSubclassState()
    @Override
    void clearSubclassState() {
        // Returns the instance to its pre-request state, so a later run cannot accept an SMS
        // against a stale prefix.
        expectedPrefix = null;
        smsState = SmsState.SMS_NOT_REQUESTED;
        return;
    }

    // @see Verification#onCancelled()
    @Override
    void onCancelled() {
        synchronized (lock) {
            // Wakes the waiting thread early; if no SMS was received, it then unregisters the
            // receiver and fails the run if it is still active.
            lock.notify();
        }
    }


    // @see Verification#prepare()
    @Override
    void prepare() {
        return;
    }

    /** Phone always supports autoSMS
     * @see Verification#isSupported(Context)
     */
    @Override
    public boolean isSupported(Context context) {
        // No device check is made; every device is treated as supported.
        return true;
    }

    private void registerSmsReceiver() {
        if (!running) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter(smsAction);
        // SYSTEM_HIGH_PRIORITY places this receiver ahead of ordinary receivers of the ordered
        // broadcast, which abortBroadcast below relies on.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(smsReceiver, intentFilter);
        EncryptedLogger.logDebug(logTag, "$MSG27 ");
        return;
    }

    private void unregisterSmsReceiver() {
        try {
            context.unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException e) {
            // Never registered: the run stopped before the register message was handled.
        }
        return;
    }

    private class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            EncryptedLogger.logDebug(logTag, "$MSG23 " + intent.getAction());
            if (!intent.getAction().equals(smsAction)) {
                return;
            }

            // Messages that arrive before a request, or after a code was already taken, are
            // ignored, so only the first matching SMS of a run is used.
            if (smsState != SmsState.SMS_REQUESTED) {
                return;
            }
            Bundle bundle = intent.getExtras();

            Object pdus[] = (Object[])bundle.get("pdus");
            // Only a single-PDU message is handled; a multipart SMS arrives as several PDUs and is
            // only logged.
            if (pdus.length == 1) {
                byte[] pdu = (byte[])pdus[0];
                SmsMessage sms = SmsMessage.createFromPdu(pdu);
                String fromNumber = sms.getOriginatingAddress();
                String msgBody = sms.getDisplayMessageBody();
                EncryptedLogger.logDebug(logTag,
                        "$MSG24 " + String.format("(%s, %s)", fromNumber, msgBody));
                // Unrelated SMS are passed on untouched, so abortBroadcast is reached only for the
                // verification message.
                if (!msgBody.startsWith(expectedPrefix)) {
                    return;
                }
                // Stops the ordered broadcast from reaching lower-priority receivers, so the
                // verification SMS is consumed here.
                abortBroadcast();
                // The code is the text between the first and second colon: for example, a body
                // "P:4821:x" gives "4821".
                String fields[] = msgBody.split("\\:");
                String verificationCode = fields[1];
                try {
                    // If hashing throws, smsState stays REQUESTED and nothing is submitted, so the
                    // waiter reports failure at its timeout.
                    hashVerificationCode(verificationCode);
                    EncryptedLogger.logDebug(logTag,
                                    "$MSG25 " + AutoSMSVerification.this.verificationCode);
                    // Set before notify, so the woken waiter sees RECEIVED and reports no failure.
                    smsState = SmsState.SMS_RECEIVED;
                    synchronized(lock) {
                        lock.notify();
                    }
                    // submitCode runs on its own thread so that onReceive, which runs on the main
                    // thread, returns at once.
                    new Thread (new Runnable() {
                        @Override
                        public void run() {
                            submitCode();
                        }
                    }).start();
                } catch (NoSuchAlgorithmException e) {
                    EncryptedLogger.logDebug(logTag, "", e);
                } catch (UnsupportedEncodingException e) {
                    EncryptedLogger.logDebug(logTag, "", e);
                } catch (DigestException e) {
                    EncryptedLogger.logDebug(logTag, "", e);
                }
            } else {
                EncryptedLogger.logDebug(logTag, "$MSG26 ");
            }
        }

    }

}
