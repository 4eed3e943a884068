/*
 * Verifies a phone number by catching an incoming call whose caller ID carries the code.
 * initiateVerification asks RestClient for the call and marks it requested. handleInitiateResponse
 * records the number the caller ID must contain, posts a message so the call-state listener is
 * added on the handler's thread, and starts a thread that waits up to 30 seconds on lock. When a
 * ringing call matches, the listener ends the call, takes the five digits after targetNumber as
 * the code, hashes it, wakes the waiter and submits the code on a new thread. The waiter always
 * stops listening; if no code arrived, it may report an unknown caller and then signals a FINALIZE
 * failure.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

import com.prirovel.mobile.verification.RestClient.Initiation;
import com.prirovel.mobile.verification.RestClient.VoiceInitiation;

import org.apache.http.HttpException;
import org.json.JSONException;

public class AutoVoiceVerification extends Verification {
    private static final String logTag = AutoVoiceVerification.class.getSimpleName();
    /**
     * Monitor the waiting thread sleeps on; the phone-state listener and onCancelled notify it to
     * end the wait early.
     */
    private final Object lock = new Object();
    /**
     * Number from the server that the caller ID must contain; the code is read from the digits
     * that follow it.
     */
    private String targetNumber;
    /**
     * Set when a requested call rang with its number reported as "unknown"; the waiter reads it
     * after the wait ends.
     */
    private boolean unknownCallerSeen = false;

    /**
     * As in the SMS variant, this binds to the constructing thread's Looper, so the listener is
     * added on that thread.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A message that arrives after the run has stopped adds no listener.
            if (!running) {
                return false;
            }
            switch (msg.what) {
                case REQUEST_ADD_CALL_LISTENER:
                    final String targetNumber = (String)msg.obj;
                    startCallListening(targetNumber);
                    EncryptedLogger.logDebug(logTag, "$MSG30 ");
                    return true;
                default:
                    return false;
            }
        }
    });


    /**
     * NOT_REQUESTED until initiateVerification succeeds, REQUESTED while a matching call can be
     * accepted, and RECEIVED after its code is hashed.
     */
    private static enum CallState {
        CALL_NOT_REQUESTED,
        CALL_REQUESTED,
        CALL_RECEIVED;
    }
    private CallState callState = CallState.CALL_NOT_REQUESTED;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            EncryptedLogger.logDebug(logTag, "Incoming phone number with caller id : " + incomingNumber);
            if (!running) {
                return;
            }
            assert initiateResponse != null;
            // A partial match on the incoming number, without the spaces that normalizing drops,
            // is accepted instead of an exact match.

            if (state == TelephonyManager.CALL_STATE_RINGING &&
                    callState == CallState.CALL_REQUESTED &&
                    (incomingNumber.replace(" ", "").contains(targetNumber))) {
                EncryptedLogger.logDebug(logTag,
                        "$MSG31 " + incomingNumber);
                // The code is searched for in the normalized digits, while the match above used
                // the raw number with spaces removed; indexOf below finds targetNumber only if the
                // two forms agree.
                String digits = normalizePhoneNumber(incomingNumber);
                EncryptedLogger.logDebug(logTag,
                        "$MSG32 " + digits);
                EncryptedLogger.logDebug(logTag,
                        "$MSG33 " + targetNumber);
                try {
                    ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);
                    // TelephonyManager has no public method to terminate a call,
                    // so the hidden ITelephony is reached through reflection.
                    Method getter = tManager.getClass().getDeclaredMethod("getITelephony");
                    // getITelephony is not public, so access checks are switched off before it is
                    // invoked.
                    getter.setAccessible(true);
                    Object telephony = getter.invoke(tManager);
                    // endCall hangs up the ringing verification call; any reflection failure falls
                    // through to the generic catch below before a code is read.
                    Method end = telephony.getClass().getDeclaredMethod("endCall");
                    end.invoke(telephony);
                    EncryptedLogger.logDebug(logTag, "$MSG34 ");

                    // A miss is turned into StringIndexOutOfBoundsException, so it takes the same
                    // early-failure path as a too-short number.
                    int targetIndex = digits.indexOf(targetNumber);
                    if (targetIndex == -1) {
                        EncryptedLogger.logDebug(logTag,
                                String.format("$MSG35 " +
                                        String.format("(%s, %s)", targetNumber,
                                                digits)));
                        throw new StringIndexOutOfBoundsException();
                    }
                    // Takes exactly five digits after targetNumber: for example, targetNumber
                    // "4420" and digits "442012345" give index 0 and substring(4, 9) = "12345".
                    // Fewer than five trailing digits throws StringIndexOutOfBoundsException.
                    String extracted =
                            digits.substring(targetIndex +
                                            targetNumber.length(),
                                    targetIndex + targetNumber.length() + 5);
                    EncryptedLogger.logDebug(logTag, "$MSG36 " + extracted);
                    // If hashing throws, callState stays REQUESTED and no code is submitted, so
                    // the waiter reports failure after its timeout.
                    hashVerificationCode(extracted);
                    // Set before notify, so the woken waiter sees RECEIVED and skips the failure
                    // report.
                    callState = CallState.CALL_RECEIVED;
                    synchronized(lock) {
                        lock.notify();
                    }
                    // submitCode runs on its own thread, so the listener callback returns at once.
                    new Thread (new Runnable() {
                        @Override
                        public void run() {
                            submitCode();
                        }
                    }).start();
                } catch (UnsupportedEncodingException e) {
                    EncryptedLogger.logDebug(logTag, "$MSG37 UTF-8", e);
                } catch (NoSuchAlgorithmException e) {
                    EncryptedLogger.logDebug(logTag, "$MSG38 SHA-256", e);
                } catch (DigestException e) {
                    EncryptedLogger.logDebug(logTag, "$MSG39 ", e);
                } catch (StringIndexOutOfBoundsException e) {
                    // The call is already ended and no code came with it: fail now, not at the
                    // timeout.
                    synchronized(lock) {
                        lock.notify();
                    }
                } catch (Exception e) {
                    // Other failures, including reflection errors, are only logged; the waiter is
                    // not woken and fails at the 30-second timeout.
                    EncryptedLogger.logDebug(logTag, "$MSG40 ", e);
                }
            } else if (state == TelephonyManager.CALL_STATE_RINGING &&
                    callState == CallState.CALL_REQUESTED &&
                    incomingNumber.equalsIgnoreCase("unknown")) {
                // The caller's number may not be provided at all and comes back as "unknown"
                unknownCallerSeen = true;
            }
        }
    };

    /**
     * Construct an instance.
     *
     * @param context            A Context reference
     * @param requestToken       A RequestToken instance
     * @param listener           A VerificationListener instance
     */
    public AutoVoiceVerification (Context context, RequestToken requestToken,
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
    public AutoVoiceVerification (Context context, String requestTokenURL,
                                  VerificationListener listener) {
        super(context, requestTokenURL, listener);
    }

    /**
     * Send a message to ourself to enable listening, and start the thread waiting for the
     * verification code phone call to arrive.
     */
    @Override
    void handleInitiateResponse(Initiation untypedResponse) {
        // Declared final so the waiting thread can read response.initiateId for the unknown-caller
        // report.
        final VoiceInitiation response = (VoiceInitiation)untypedResponse;
        targetNumber = response.callerId;
        // Posting the message makes the listener register on the handler's thread.
        handler.obtainMessage(REQUEST_ADD_CALL_LISTENER, response.callerId).sendToTarget();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        // Returns after 30 seconds or when the listener or onCancelled calls
                        // notify on lock; callState, read below, tells which of these happened.
                        lock.wait(30000L);
                    }
                    EncryptedLogger.logDebug(logTag,
                                    "$MSG41 " + callState.toString());
                } catch (InterruptedException e) {
                    EncryptedLogger.logDebug(logTag, "", e);
                } finally {
                    // Runs on every exit path, so call-state callbacks stop after success,
                    // timeout, cancellation or interruption.
                    stopCallListening();
                    if (running) {
                        if (callState != CallState.CALL_RECEIVED) {
                            // The unknown-caller report comes first: the stage failure clears the
                            // state that it reads.
                            if (unknownCallerSeen) {
                                try {
                                    // FinalizeRecord supplies the device and app fields passed to
                                    // the unknown-caller report.
                                    FinalizeRecord record =
                                        new FinalizeRecord(context, tManager);
                                    RestClient.finalizeVoiceUnknown(context,
                                            activeRequestToken.issuer,
                                            response.initiateId,
                                            record.sdkVersion,
                                            record.deviceId,
                                            record.appName,
                                            record.appVersion,
                                            record.osBuildNumber,
                                            record.osVersion,
                                            record.carrier);
                                } catch (JSONException e) {
                                    EncryptedLogger.logDebug(logTag, "", e);
                                } catch (IOException e) {
                                    EncryptedLogger.logDebug(logTag, "", e);
                                } catch (HttpException e) {
                                    EncryptedLogger.logDebug(logTag, "", e);
                                }
                            }
                            // Reached whether or not the unknown-caller report succeeded, since
                            // its errors are only logged.
                            notifyStageFailure(VerificationStage.FINALIZE);
                        }
                    }
                }
            }
        }).start();
    }

    private void startCallListening(String targetNumber) {
        if (!running) {
            return;
        }
        // Requests call-state callbacks; phoneStateListener then sees every state change until
        // stopCallListening runs.
        tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void stopCallListening() {
        // LISTEN_NONE stops all callbacks to phoneStateListener.
        tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Initiate autoVoice verification.
     */
    @Override
    Initiation initiateVerification(RequestToken requestToken, String startId,
                                    String phoneNumber, String hashCash,
                                    int networkType)
            throws IOException, HttpException, JSONException {
        Initiation response = RestClient.initiateVoice(context, requestToken,
                startId,
                phoneNumber, hashCash,
                networkType);
        // Set only after the request returns without throwing; until then, ringing calls are
        // ignored.
        callState = CallState.CALL_REQUESTED;
        return response;
    }

    // @see Verification#clearSubclassState()
    @Override
    void clearSubclassState() {
        // Clears the run, so a later one starts with no target, no request and no unknown-caller
        // flag.
        targetNumber = null;
        callState = CallState.CALL_NOT_REQUESTED;
        unknownCallerSeen = false;
        return;
    }

    // @see Verification#onCancelled()
    @Override
    void onCancelled() {
        synchronized (lock) {
            // Wakes the waiter early; a still-running run without a code then fails.
            lock.notify();
        }
    }

    // @see Verification#prepare()
    @Override
    void prepare() {
        return;
    }

    /** Phone always supports autoVoice
     * @see Verification#isSupported(Context)
     */
    @Override
    public boolean isSupported(Context context) {
        // No device check is made; every device is treated as supported.
        return true;
    }
}
