package com.prirovel.mobile.verification;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpException;
import org.apache.http.ParseException;
import org.json.JSONException;

/**
 * <p>
 *   The SSTVoiceVerification class encapsulates the SST Voice
 *   verification workflow, which verifies subscriber ownership
 *   of a candidate phone number via an incoming verification voice call.
 * </p>
 */
public class SSTVoiceVerification extends Verification {

    /**
     * The state moves from CALL_NOT_REQUESTED to CALL_REQUESTED when the call is initiated, then
     * to CALL_RECEIVED on a matching ring. clearSubclassState sets it back.
     */
    private enum CallState {
        CALL_NOT_REQUESTED,
        CALL_REQUESTED,
        CALL_RECEIVED,
    }

    private static final String TAG = SSTVoiceVerification.class.getSimpleName();
    private final Object callLock = new Object();
    private boolean ringerMuted;
    private boolean overlayShown;
    /**
     * Handler(Callback) binds to the Looper of the thread that builds this object, so that thread
     * needs one.
     */
    private final Handler restoreRingerHandler
        = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean consumed = false;
            // The flag check makes the restore run once, even when both the IDLE branch and
            // onCancelled post a message. removeView is only reached when addView has shown the
            // overlay.
            if (msg.what == 42 && ringerMuted) {
                ringerMuted = false;
                AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(savedRingerMode);

                WindowManager wmgr =(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                if (overlayShown) {
                    overlayShown = false;
                    wmgr.removeView(appViewGroup);
                }
                consumed = true;
            }
            return consumed;
        }
    });
    private String expectedNumber;
    private int savedRingerMode;
    private boolean unknownCallerSeen = false;
    private View appViewGroup;
    private CallState callState = CallState.CALL_NOT_REQUESTED;
    private final Handler listenHandler
        = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean consumed = false;
            // The message is dropped when the verification has stopped or the what value differs.
            // The listener is registered from this handler's thread.
            if (!(running && msg.what == REQUEST_ADD_CALL_LISTENER)) {
                return consumed;
            } else {
                consumed = true;
            }
            String callerId = (String) msg.obj;
            startCallListening(callerId);
            EncryptedLogger.logDebug(TAG, "$MSG42");
            return consumed;
        }
    });
    private final PhoneStateListener phoneStateListener
        = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            EncryptedLogger.logDebug(TAG, "Incoming phone number with caller id : " + incomingNumber);
            // This runs before the running check, so the ringer is still restored after the
            // verification has stopped. Listening stops first, and the restore follows 2000 ms
            // after the call goes idle.
            if (ringerMuted) {
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    EncryptedLogger.logDebug(TAG, "$MSG43");
                    stopCallListening();
                    Message restoreRingerMessage = Message.obtain(restoreRingerHandler, 42);
                    restoreRingerHandler.sendMessageDelayed(restoreRingerMessage, 2000);
                }
            }
            if (!running) {
                return;
            }
            assert initiateResponse != null;
            // The caller id, without the spaces that normalizing drops, must contain the expected
            // number. The same number is then looked up again in the normalized digits.
            if (state == TelephonyManager.CALL_STATE_RINGING && callState == CallState.CALL_REQUESTED
                && incomingNumber.replace(" ", "").contains(expectedNumber)) {
                EncryptedLogger.logDebug(TAG, "$MSG44 " + incomingNumber);
                String digits = Verification.normalizePhoneNumber(incomingNumber);
                EncryptedLogger.logDebug(TAG, "$MSG45 " + digits);
                EncryptedLogger.logDebug(TAG, "$MSG46 " + expectedNumber);
                try {
                    int expectedIndex = digits.indexOf(expectedNumber);
                    if (expectedIndex == -1) {
                        String message = String.format("(%s, %s)", expectedNumber, digits);
                        EncryptedLogger.logDebug(TAG, String.format("$MSG47 " + message));
                        // Thrown so that this case reaches the same silent catch as a short code.
                        // callState stays CALL_REQUESTED, so the waiting thread ends as a failure
                        // after its timeout.
                        throw new StringIndexOutOfBoundsException();
                    }
                    EncryptedLogger.logDebug(TAG, "$MSG48");
                    int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, flags, PixelFormat.OPAQUE);
                    WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    try {
                        wmgr.addView(appViewGroup, params);
                        overlayShown = true;
                    } catch (RuntimeException e) {
                        // No app view was set, or the system refused the overlay: the code is
                        // still read from the caller id.
                        EncryptedLogger.logDebug(TAG, "$MSG53", e);
                    }
                    // Set before the ringer mode is saved and silenced. The IDLE branch above and
                    // onCancelled use this flag to restore the ringer and remove the overlay view
                    // if it was added just before.
                    ringerMuted = true;
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    savedRingerMode = audioManager.getRingerMode();
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    // The verification code follows the expected number in the caller id.
                    int start = expectedIndex + expectedNumber.length();
                    // The code is the five digits right after the expected number in the
                    // normalized caller id. For example, with expectedNumber "4000" and digits
                    // "14000987650", expectedIndex is 1, start is 5 and the code is "98765". With
                    // fewer than five digits left, substring throws and the catch below ignores
                    // it.
                    String code = digits.substring(start, start + 5);
                    EncryptedLogger.logDebug(TAG, "$MSG49 ");
                    hashVerificationCode(code);
                    // Set before notify so the waiting thread reads CALL_RECEIVED when it wakes.
                    // If notify runs before that thread starts waiting, the 30 s timeout still
                    // ends the wait, and the thread then decides by callState alone.
                    callState = CallState.CALL_RECEIVED;
                    synchronized (callLock) {
                        callLock.notify();
                    }

                    // The finalize request runs on its own thread so the blocking network call
                    // stays off the listener's thread.
                    Thread uploader = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            submitVerificationCode();
                        }
                    });
                    uploader.start();
                } catch (UnsupportedEncodingException e) {
                    EncryptedLogger.logDebug(TAG, "$MSG50 UTF-8", e);
                } catch (NoSuchAlgorithmException e) {
                    EncryptedLogger.logDebug(TAG, "$MSG51 SHA-256", e);
                } catch (DigestException e) {
                    EncryptedLogger.logDebug(TAG, "$MSG52 ", e);
                } catch (StringIndexOutOfBoundsException e) {
                    // We just ignore it.
                } catch (Exception e) {
                    EncryptedLogger.logDebug(TAG, "$MSG53", e);
                }
            } else if (state == TelephonyManager.CALL_STATE_RINGING && callState == CallState.CALL_REQUESTED
                       && incomingNumber.equalsIgnoreCase("unknown")) {
                // Only recorded here; it is read when the wait ends without a received call.
                unknownCallerSeen = true;
            }
        }
    };

    /**
     * <p>
     *   Constructs an instance of <code>SSTVoiceVerification</code>.
     * </p>
     * @param context An instance of <code>Context</code>,
     * such as <code>Activity</code> or <code>Application</code>, used to perform operations
     * such as remote network access.
     * @param requestToken A <code>{@link RequestToken}</code> instance
     * to access the RequestToken request/response with respect to this verification.
     * @param listener An instance of
     * <code>{@link VerificationListener}</code> upon which to trigger calls to
     * indicate the success or failure of stages of this verification.
     */
    public SSTVoiceVerification(Context context, RequestToken requestToken, VerificationListener listener) {
        super (context, requestToken, listener);
    }

    /**
     * <p>
     *   Constructs an instance of <code>SSTVoiceVerification</code>.
     * </p>
     * @param context An instance of <code>Context</code>,
     * such as <code>Activity</code> or <code>Application</code>, used to perform operations
     * such as remote network access.
     * @param requestTokenURL The URL from which the RequestToken is obtained.
     * @param listener An instance of
     * <code>{@link VerificationListener}</code> upon which to trigger calls to
     * indicate the success or failure of stages of this verification.
     */
    public SSTVoiceVerification(Context context, String requestTokenURL, VerificationListener listener) {
        super(context, requestTokenURL, listener);
    }

    /**
     * <p>
     *   Registers the <code>PhoneStateListener</code> of this class
     *   to detect incoming calls via the Android <code>TelephonyManager</code>.
     * </p>
     * @param normalizedPhoneNumber A phone number in normalized form.
     *   (A String appearing as a sequence of digits.)
     */
    private void startCallListening(String normalizedPhoneNumber) {
        // Skips registration if the verification stopped between posting the message and handling
        // it.
        if (!running) {
            return;
        }

        tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * <p>
     *   Unregister the <code>PhoneStateListener</code> provided by this
     *   class which detects incoming calls via the Android <code>TelephonyManager</code>.
     * </p>
     */
    private void stopCallListening() {
        tManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    void clearSubclassState() {
        expectedNumber = null;
        callState = CallState.CALL_NOT_REQUESTED;
        unknownCallerSeen = false;
    }

    @Override
    void onCancelled() {
        // The ringer, if muted, is restored right away below, so no call end is awaited.
        stopCallListening();
        // Make sure that any running background threads aren't
        // holding a lock that would keep them running.
        synchronized (callLock) {
            // Wakes the waiting thread so it does not hold out for the full 30 s. It then returns
            // without reporting if running is already false.
            callLock.notify();
        }

        if (ringerMuted) {
            // Restores the ringer and removes the overlay right away, without the 2000 ms delay
            // used when a call goes idle.
            Message restoreRingerMessage =
                Message.obtain(restoreRingerHandler, 42);
            restoreRingerMessage.sendToTarget();
        }
    }

    @Override
    RestClient.Initiation initiateVerification(RequestToken token, String startId, String phoneNumber, String hashCash, int networkType)
        throws IOException, HttpException, JSONException {
        RestClient.Initiation initiation
            = RestClient.initiateVoiceSst(context, token, startId, phoneNumber, hashCash, networkType);
        // Set only after initiateVoiceSst returns. If it throws, callState stays
        // CALL_NOT_REQUESTED and incoming rings are ignored.
        callState = CallState.CALL_REQUESTED;

        return initiation;
    }

    @Override
    void handleInitiateResponse(RestClient.Initiation base) {
        final RestClient.VoiceInitiation initiation = (RestClient.VoiceInitiation) base;
        // Stored before listening starts, so the listener always has a number to match against.
        expectedNumber = initiation.callerId;
        // The what value must match the check in listenHandler, otherwise listening never starts.
        listenHandler.obtainMessage(REQUEST_ADD_CALL_LISTENER, initiation.callerId).sendToTarget();

        Thread waitForVerification = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (callLock) {
                        // The wait ends on a notify from the listener or onCancelled, or after 30
                        // s. The result is decided in finally from running and callState, not from
                        // the reason the wait ended.
                        callLock.wait(30000L);
                    }
                    EncryptedLogger.logDebug(TAG,  "$MSG54 " + callState.toString());
                } catch (InterruptedException e) {
                    EncryptedLogger.logDebug(TAG, "", e);
                } finally {
                    // A call that muted the ringer still needs the IDLE branch to restore it.
                    if (!ringerMuted) {
                        stopCallListening();
                    }
                    // Nothing is reported once the verification has stopped running.
                    if (!running) {
                        return;
                    } else if (callState != CallState.CALL_RECEIVED) {
                        // The call was never received.
                        EncryptedLogger.logDebug(TAG,  "$MSG55");
                        // The unknown-caller finalization is sent only when a ringing call with
                        // caller id "unknown" arrived while the call was requested. It comes before
                        // the stage failure, which clears the state that it reads.
                        if (unknownCallerSeen) {
                            try {
                                FinalizeRecord rec = new FinalizeRecord(context, tManager);
                                RestClient.finalizeVoiceUnknown(
                                    context, activeRequestToken.issuer, initiation.initiateId,
                                    rec.sdkVersion, rec.deviceId, rec.appName, rec.appVersion, rec.osBuildNumber, rec.osVersion, rec.carrier);
                            } catch (JSONException e) {
                                EncryptedLogger.logDebug(TAG, "", e);
                            } catch (IOException e) {
                                EncryptedLogger.logDebug(TAG, "", e);
                            } catch (HttpException e) {
                                EncryptedLogger.logDebug(TAG, "", e);
                            }
                        }
                        notifyStageFailure(VerificationStage.FINALIZE);
                    }
                }
            }
        });
        waitForVerification.start();
    }

    private void submitVerificationCode() {
        if (!running) {
            return;
        }

        assert verificationCode != null;
        FinalizeRecord rec = new FinalizeRecord(context, tManager);
        RestClient.FinalizeResult result = null;
        try {
            EncryptedLogger.logDebug(TAG, "$MSG56");
            result = RestClient.finalizeVoiceSst(
                context, activeRequestToken.issuer, initiateResponse.initiateId, verificationCode,
                rec.sdkVersion, rec.deviceId, rec.appName, rec.appVersion, rec.osBuildNumber, rec.osVersion, rec.carrier);
        } catch (HttpException e) {
            EncryptedLogger.logDebug(TAG, "$MSG57", e);
        } catch (ParseException e) {
            EncryptedLogger.logDebug(TAG, "$MSG58", e);
        } catch (JSONException e) {
            EncryptedLogger.logDebug(TAG, "$MSG59", e);
        } catch (IOException e) {
            EncryptedLogger.logDebug(TAG, "$MSG60", e);
        } finally {
            // A caught exception leaves result null, so every failed request is reported as a
            // stage failure, and this path returns early.
            if (result == null || !result.succeeded) {
                running = false;
                notifyStageFailure(VerificationStage.FINALIZE);
                return;
            }
            notifyStageSuccess(VerificationStage.FINALIZE);
        }
        // Reached only on success: the stage success comes first, then the state is reset, running
        // is cleared and overall success is reported.
        resetStateVariables();
        running = false;
        notifySuccess();
    }

    /**
     * <p>
     *   While presenting the user with a <i>please wait</i> user interface,
     *   the SSTVoiceVerification may silence the ringer to present a
     *   slightly smoother user experience.  This method allows an
     *   <code>Activity</code> that utilizes SSTVoiceVerification
     *   to provide the instance of <code>View</code>
     *   that should be masked by the silent ringer's blank affordance.
     * </p>
     *
     * @param appViewGroup The <code>View</code> that is in use to display the
     *   <i>please wait</i>-themed user interface, so that the system's ringer can be
     *   silenced and a consistent and uninterrupted experience can be presented
     *   to the user.
     */
    public void setAppViewGroup(View appViewGroup) {
        this.appViewGroup = appViewGroup;
    }

    @Override
    void prepare() throws UnsupportedOperationException {
        // Called before the verification starts, so an unsupported device fails before any request
        // is made.
        if(!isSupported(context)) {
            throw new UnsupportedOperationException( "SSTVoiceVerification does not support non-GSM handsets that are not connected to the Internet via Ethernet/WiFi/Bluetooth. Either use another Verification method or make sure that Ethernet/WiFi/Bluetooth is enabled and able to access the Internet.");
        }
    }

    @Override
    public boolean isSupported(Context context) {
        ConnectivityManager conman =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conman.getActiveNetworkInfo();
        // Without an active network only the phone type decides.
        int networkType = activeNetwork == null ? -1 : activeNetwork.getType();
        return (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM
                || networkType == ConnectivityManager.TYPE_ETHERNET
                || networkType == ConnectivityManager.TYPE_WIFI
                || networkType == ConnectivityManager.TYPE_BLUETOOTH
                || networkType == ConnectivityManager.TYPE_WIMAX);
    }
}
