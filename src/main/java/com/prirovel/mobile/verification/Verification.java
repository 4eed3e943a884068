package com.prirovel.mobile.verification;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.apache.http.ParseException;
import org.json.JSONException;

/**
 * This is the base-class Verification interface. It handles request-token negotiation,
 * runs through the verification stages and reports them to the listener.
 *
 * @see RequestToken
 * @see HashCash
 */
public abstract class Verification {
    private static final String TAG = Verification.class.getSimpleName();

    // Message codes handled by the listener's message loop.
    static final int REQUEST_ADD_CALL_LISTENER = 42;
    private static final int REQUEST_LISTENER_ON_SUCCESS = 43;
    private static final int REQUEST_LISTENER_ON_STAGE_SUCCESS = 44;
    private static final int REQUEST_LISTENER_ON_STAGE_FAILURE = 45;
    private static final int REQUEST_LISTENER_ON_STAGE_START = 46;

    protected final Context context;
    protected final VerificationListener listener;

    protected RestClient.Initiation initiateResponse;
    protected final TelephonyManager tManager;

    /* These variables are used internally.
     */
    protected Boolean running = false;
    protected String phoneNumber;
    protected RequestToken requestToken;
    protected RequestToken activeRequestToken;
    protected String requestTokenURL;

    protected final HashCash hashCash;
    protected String verificationCode;


    // Events for which we return a message to the listener. This is used internally by the listener's message loop.
    private static final String[] requestEventNames;

    static {
        // Sized for the five codes 42..46. A new code needs a bigger array and a new entry here.
        requestEventNames = new String[5];
        requestEventNames[REQUEST_ADD_CALL_LISTENER - REQUEST_ADD_CALL_LISTENER] = "REQUEST_ADD_CALL_LISTENER";
        requestEventNames[REQUEST_LISTENER_ON_SUCCESS - REQUEST_ADD_CALL_LISTENER] = "REQUEST_LISTENER_ON_SUCCESS";
        requestEventNames[REQUEST_LISTENER_ON_STAGE_SUCCESS - REQUEST_ADD_CALL_LISTENER] = "REQUEST_LISTENER_ON_STAGE_SUCCESS";
        requestEventNames[REQUEST_LISTENER_ON_STAGE_FAILURE - REQUEST_ADD_CALL_LISTENER] = "REQUEST_LISTENER_ON_STAGE_FAILURE";
        requestEventNames[REQUEST_LISTENER_ON_STAGE_START - REQUEST_ADD_CALL_LISTENER] = "REQUEST_LISTENER_ON_STAGE_START";
    }

    // Used to translate from ints into their mnemonic strings.
    private static final HashMap<Integer, String> networkTypeNames;
    private static HashMap<Integer, String> phoneTypeNames;

    static {
        networkTypeNames = new HashMap<>();
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_1xRTT, "NETWORK_TYPE_1xRTT");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_CDMA, "NETWORK_TYPE_CDMA");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EDGE, "NETWORK_TYPE_EDGE");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EHRPD, "NETWORK_TYPE_EHRPD");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EVDO_0, "NETWORK_TYPE_EVDO_0");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EVDO_A, "NETWORK_TYPE_EVDO_A");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_EVDO_B, "NETWORK_TYPE_EVDO_B");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_GPRS, "NETWORK_TYPE_GPRS");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSDPA, "NETWORK_TYPE_HSDPA");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSPA, "NETWORK_TYPE_HSPA");
        // Network types missing from this map give null in FinalizeRecord.
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSPAP, "NETWORK_TYPE_HSPAP");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_HSUPA, "NETWORK_TYPE_HSUPA");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_IDEN, "NETWORK_TYPE_IDEN");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_LTE, "NETWORK_TYPE_LTE");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_UMTS, "NETWORK_TYPE_UMTS");
        networkTypeNames.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, "NETWORK_TYPE_UNKNOWN");

        phoneTypeNames = new HashMap<>();
        phoneTypeNames.put(TelephonyManager.PHONE_TYPE_NONE, "PHONE_TYPE_NONE");
        phoneTypeNames.put(TelephonyManager.PHONE_TYPE_GSM, "PHONE_TYPE_GSM");
        phoneTypeNames.put(TelephonyManager.PHONE_TYPE_CDMA, "PHONE_TYPE_CDMA");
        phoneTypeNames.put(TelephonyManager.PHONE_TYPE_SIP, "PHONE_TYPE_SIP");
    }

    // Delivers the listener callbacks on the handler's thread.
    private final Handler messageHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message m) {
            // The array index is the message code minus 42, so 46 (ON_STAGE_START) maps to slot 4.
            // A code outside 42..46 makes this lookup throw before any branch runs.
            EncryptedLogger.logDebug(TAG, "$MSG2 " + requestEventNames[m.what - REQUEST_ADD_CALL_LISTENER]);
            boolean result = false;
            // Success and stage failure each end a run, so only these two write "#RUN_END" and
            // flush the log before calling the listener.
            if (m.what == REQUEST_LISTENER_ON_SUCCESS) {
                EncryptedLogger.logDebug(TAG, "$MSG3 ");
                EncryptedLogger.logDebug(TAG, "#RUN_END");
                EncryptedLogger.flush();
                result = true;
                listener.onSuccess();
            }
            else if (m.what == REQUEST_LISTENER_ON_STAGE_START) {
                EncryptedLogger.logDebug(TAG, "$MSG4 " + VerificationStage.getDescription(m.arg1));
                result = true;
                listener.onStageStart(m.arg1);
            }
            else if (m.what == REQUEST_LISTENER_ON_STAGE_SUCCESS) {
                EncryptedLogger.logDebug(TAG, "$MSG5 " + VerificationStage.getDescription(m.arg1));
                result = true;
                listener.onStageSuccess(m.arg1);
            }
            else if (m.what == REQUEST_LISTENER_ON_STAGE_FAILURE) {
                EncryptedLogger.logDebug(TAG, "$MSG6 " + VerificationStage.getDescription(m.arg1));
                EncryptedLogger.logDebug(TAG, "#RUN_END");
                EncryptedLogger.flush();

                result = true;
                listener.onStageFailure(m.arg1);
            }

            // REQUEST_ADD_CALL_LISTENER has no branch here, so it returns false.
            return result;
        }
    });

    /* The constructor populates the internal state variables, and initializes any utility classes.
    */
    Verification(Context context, RequestToken requestToken, VerificationListener listener) {
        this.context = context;
        this.requestToken = requestToken;
        this.requestTokenURL = null;
        this.listener = listener;

        hashCash = new HashCash();
        tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * @param context the Context obtained by the Android application.
     * @param requestTokenURL the URL used to retrieve the RequestToken.
     * @param listener the VerficationListener used to communicate events back to the caller.
     */
    Verification(Context context, String requestTokenURL, VerificationListener listener) {
        // Exactly one of requestToken and requestTokenURL is set. runVerification fetches a token
        // from the URL only when requestToken is null.
        this.context = context;
        this.requestTokenURL = requestTokenURL;
        this.requestToken = null;
        this.listener = listener;

        hashCash = new HashCash();
        tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void setRequestToken(RequestToken requestToken) { this.requestToken = requestToken; }
    public void setRequestTokenURL(String requestTokenURL) { this.requestTokenURL = requestTokenURL; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

    /* Implemented by the subclasses.
     */
    abstract void clearSubclassState();
    abstract void prepare() throws UnsupportedOperationException;
    abstract void onCancelled();
    abstract RestClient.Initiation initiateVerification(RequestToken requestToken, String startId, String phoneNumber, String hashCash, int networkType) throws IOException, HttpException, JSONException;
    abstract void handleInitiateResponse(RestClient.Initiation initiateResponse);
    /**
     *
     * @param context a primed Android Context.
     * @return true if this Verification subclass can work in the current context.
     */
    abstract public boolean isSupported(Context context);

    /**
     * Throws IllegalStateException while a run is active. prepare() runs on the caller's thread
     * before any worker starts, so its exception reaches the caller and no thread is created.
     * running becomes true on the caller's thread, before the new thread starts, so a second call
     * made meanwhile is refused.
     */
    public void startAsync() throws UnsupportedOperationException {
        if (running) {
            throw new IllegalStateException("");
        }

        // Let the subclass prepare itself. Prepare may throw an exception if something goes wrong;
        // in this case we propagate that exception up.
        prepare();

        // Run the Verification in its own thread, so that it does not lock up the UI. Callbacks are
        // delivered through the handler.
        running = true;
        (new Thread(new Runnable() { public void run() { runVerification(); } })).start();
    }

    public boolean isActive() { return running; }

    /**
     * Clears per-run results only. phoneNumber, requestToken and requestTokenURL survive so the
     * object can be started again. running is left to the caller.
     */
    protected void resetStateVariables() {
        verificationCode = null;
        initiateResponse = null;
        activeRequestToken = null;
        clearSubclassState();
    }

    public void cancel() {
        EncryptedLogger.logDebug(TAG, "$MSG7 ");
        // running is cleared first so the worker's checks before initiation and in submitCode see
        // the cancel.
        running = false;
        hashCash.cancel();
        resetStateVariables();
        onCancelled();
    }

    void notifySuccess() {
        messageHandler.obtainMessage(REQUEST_LISTENER_ON_SUCCESS).sendToTarget();
    }
    void notifyStageStart(int stageCode) {
        messageHandler.obtainMessage(REQUEST_LISTENER_ON_STAGE_START, stageCode, -1).sendToTarget();
    }
    void notifyStageSuccess(int stageCode) {
        messageHandler.obtainMessage(REQUEST_LISTENER_ON_STAGE_SUCCESS, stageCode, -1).sendToTarget();
    }
    /**
     * State is reset and running cleared before posting, so isActive() is already false when
     * onStageFailure arrives.
     */
    void notifyStageFailure(int stageCode) {
        resetStateVariables();
        running = false;
        messageHandler.obtainMessage(REQUEST_LISTENER_ON_STAGE_FAILURE, stageCode, -1).sendToTarget();
    }

    /* This is the state machine of the verification; it walks through the various steps of the
     * verification, notifying the listener as it does so. A stage that fails ends the run.
     *
     * @see RestClient
     */
    private void runVerification() {
        String hashCashStamp = null;

        RestClient.StartResponse startResponse = null;
        RestClient.Initiation initiation = null;

        if (running) {
            // Log the device's statistics.
            EncryptedLogger.logDebug(TAG, "#RUN_START");
            EncryptedLogger.logDebug(TAG, (new FinalizeRecord(context, tManager)).toMap().toString());

            // Fall back to the device's own line number.
            if (this.phoneNumber == null) {
                // Used as returned, without normalizePhoneNumber.
                this.phoneNumber = tManager.getLine1Number();

                // The phone number could be null if the there is no radio hardware, or if the SIM card
                // or SIM access is otherwise unavailable. In this case we must abort with an error
                // condition.
                if (this.phoneNumber == null) {
                    EncryptedLogger.logDebug(TAG, "$MSG8 ");
                    notifyStageFailure(VerificationStage.SETUP);
                    return;
                }
            }

            // If one wasn't provided by the SDK user, retrieve the request token from the network.
            // At the end of this next block of code, the activeRequestToken variable should contain
            // a valid request token.
            if (requestToken == null) {
                try {
                    notifyStageStart(VerificationStage.REQUEST_TOKEN);
                    // A null result is treated like a failed fetch by the finally block.
                    this.activeRequestToken = RestClient.fetchRequestToken(context, requestTokenURL);
                }
                catch(IOException e) {
                    EncryptedLogger.logDebug(TAG, "$MSG9 " + requestTokenURL);
                    EncryptedLogger.logDebug(TAG, e.toString());
                }
                catch(JSONException e) {
                    EncryptedLogger.logDebug(TAG, "$MSG10 " + requestTokenURL, e);
                }
                finally {
                    // If we were unable to get a request token, abort the verification.
                    if (this.activeRequestToken == null) {
                        notifyStageFailure(VerificationStage.REQUEST_TOKEN);
                        return;
                    }
                    notifyStageSuccess(VerificationStage.REQUEST_TOKEN);
                }
            }
            else {
                this.activeRequestToken = this.requestToken;
            }

            boolean startStageSucceeded = false;
            try {
                notifyStageStart(VerificationStage.START);
                startResponse = RestClient.startVerification(context, activeRequestToken.issuer);
                // A null response counts as failure even without an exception.
                startStageSucceeded = startResponse != null;
            } catch (JSONException e) {
                EncryptedLogger.logDebug(TAG, "$MSG11 ", e);
            } catch (HttpException e) {
                EncryptedLogger.logDebug(TAG, "$MSG12 ", e);
            } catch (IOException e) {
                EncryptedLogger.logDebug(TAG, "$MSG13 ", e);
                EncryptedLogger.logDebug(TAG, e.getMessage());
            } finally {
                if (!startStageSucceeded) {
                    notifyStageFailure(VerificationStage.START);
                    return;
                }
            }
            notifyStageSuccess(VerificationStage.START);

            try {
                notifyStageStart(VerificationStage.INITIATE);

                long hashStartTimeNanos = System.nanoTime();

                // Solve the proof-of-work challenge: the stamp is computed over the challenge token,
                // and numBits sets its difficulty.
                hashCashStamp = hashCash.computeStamp(startResponse.numBits, startResponse.challengeToken);
                long hashEndTimeNanos = System.nanoTime();
                // Nanoseconds to seconds, e.g. 1_500_000_000 ns logs 1.5.
                EncryptedLogger.logDebug(TAG, "$MSG14 " + (((double)(hashEndTimeNanos - hashStartTimeNanos)) / 1000000000.0));
            } catch (NoSuchAlgorithmException e) {
                EncryptedLogger.logDebug(TAG, "$MSG15 ", e);
            } catch (DigestException e) {
                EncryptedLogger.logDebug(TAG, "$MSG15 ", e);
            } catch (UnsupportedEncodingException e) {
                EncryptedLogger.logDebug(TAG, "$MSG15 ", e);
            } finally {
                // If we weren't able to get a stamp, abort.
                if (hashCashStamp == null) {
                    notifyStageFailure(VerificationStage.INITIATE);
                    return;
                }
            }

            // Skip the initiation if the verification was cancelled meanwhile.
            boolean initiateStageSucceeded = false;
            // If cancel() ran during stamping, the run ends here without initiating and without
            // any further callback.
            if (running) {
                try {
                    initiation = initiateVerification(activeRequestToken, startResponse.startId, phoneNumber, hashCashStamp, tManager.getNetworkType());
                    initiateStageSucceeded = initiation != null;
                } catch (IOException e) {
                    EncryptedLogger.logDebug(TAG, "$MSG16 " + e.toString());
                } catch (HttpException e) {
                    EncryptedLogger.logDebug(TAG, "$MSG16 ", e);
                } catch (JSONException e) {
                    EncryptedLogger.logDebug(TAG, "$MSG16 ", e);
                }
                finally {
                    if (!initiateStageSucceeded) {
                        notifyStageFailure(VerificationStage.INITIATE);
                        return;
                    }
                }
                notifyStageSuccess(VerificationStage.INITIATE);

                // Let the subclass handle the initiation response, then start the finalize stage.
                this.initiateResponse = initiation;
                // The subclass sees the response only after the INITIATE success has been posted.
                // The FINALIZE stage then stays open, with running still true, until submitCode().
                handleInitiateResponse(initiateResponse);
                notifyStageStart(VerificationStage.FINALIZE);
            }
        }
    }

    /**
     * Submits the verification code to finalize the verification.
     */
    void submitCode() {
        if (running) {
            // verificationCode is set by hashVerificationCode, which must be called before this.
            assert(verificationCode != null);
            FinalizeRecord r = new FinalizeRecord(context, tManager);

            boolean finalizeStageSucceeded = false;
            try {
                RestClient.FinalizeResult result = RestClient.finalizeVerification(context, activeRequestToken.issuer, initiateResponse.initiateId, verificationCode,
                        r.sdkVersion,
                        r.deviceId,
                        r.appName,
                        r.appVersion,
                        r.osBuildNumber,
                        r.osVersion,
                        r.carrier);
                finalizeStageSucceeded = result != null && result.succeeded;
                // This return still passes through the finally block below, which reports the
                // FINALIZE failure.
                if (!finalizeStageSucceeded) {
                    running = false;
                    return;
                }
                else {
                    // Posted before notifySuccess, so the listener gets onStageSuccess(FINALIZE)
                    // and then onSuccess.
                    notifyStageSuccess(VerificationStage.FINALIZE);
                }
            } catch (HttpException e) {
                EncryptedLogger.logDebug(TAG, "$MSG17 ", e);
            } catch (ParseException e) {
                EncryptedLogger.logDebug(TAG, "$MSG17 ", e);
            } catch (JSONException e) {
                EncryptedLogger.logDebug(TAG, "$MSG17 ", e);
            } catch (IOException e) {
                EncryptedLogger.logDebug(TAG, "$MSG17 ", e);
            } finally {
                if (!finalizeStageSucceeded) {
                    running = false;
                    notifyStageFailure(VerificationStage.FINALIZE);
                    return;
                }
            }

            // Verification has succeeded. Free up the memory used to store tokens and responses.
            // Then notify the SDK user.
            resetStateVariables();
            running = false;
            notifySuccess();
        }
    }

    protected String hashVerificationCode(String verificationCode) throws NoSuchAlgorithmException, UnsupportedEncodingException, DigestException {
        EncryptedLogger.logDebug(TAG, "$MSG18 " + verificationCode);

        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        // SHA-256 gives 32 bytes, which become 64 hex characters.
        byte[] digest = new byte[32]; // SHA256 = 256 bits -> 32 bytes

        hash.reset();
        byte[] verificationCodeBytes = verificationCode.getBytes("UTF-8");

        hash.update(verificationCodeBytes, 0, verificationCodeBytes.length);
        hash.digest(digest, 0, digest.length);
        StringBuilder builder = new StringBuilder();

        for (byte digestByte: digest) {
            // Uppercase, zero-padded. A negative byte is printed unsigned, e.g. -1 gives "FF" and
            // 10 gives "0A".
            builder.append(String.format("%02X", digestByte)); // 2-character hex
        }

        // Stored here as well as returned; submitCode sends this stored value.
        this.verificationCode = builder.toString();
        EncryptedLogger.logDebug(TAG, String.format("$MSG19 " + String.format("(%s, %s)", this.verificationCode, this.verificationCode.length())));
        return this.verificationCode;
    }

    /**
     * This is a very simple way to normalize a phone number to E.164 format.
     *
     * @param phoneNumber a phone number, as retrieved from the OS; it may not be E.164.
     * @return a phone number as close to E.164 format as we can get it.
     */
    static String normalizePhoneNumber(String phoneNumber) {
        // Input must be non-empty; charAt(0) throws on "". A string of only "+" and zeroes also
        // throws, because the zero-skip runs past the end.
        int index = 0;

        if (phoneNumber.charAt(0) == '+')
            index = 1;

        // Strip leading zeroes.
        while(phoneNumber.charAt(index) == '0')
            index++;

        StringBuilder digits = new StringBuilder();
        // Only spaces are removed, and the leading "+" is not copied. For example "+00 12 345"
        // gives "12345".
        while(index < phoneNumber.length()) {
            char c = phoneNumber.charAt(index);
            if (c != ' ')
                digits.append(c);
            index++;
        }

        return digits.toString();
    }

    /**
     * Device and app details sent with the finalize request and logged at run start.
     */
    protected class FinalizeRecord {
        final int sdkVersion;
        final String deviceId;
        final String appName;
        final String osBuildNumber;
        final String osVersion;
        final String carrier;
        final String networkTypeString;
        final String phoneTypeString;
        int appVersion; // Not final: set to -1 when the package can't be found.

        protected FinalizeRecord(Context context, TelephonyManager telephonyManager) {
            this.sdkVersion = Build.VERSION.SDK_INT;
            this.deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
            this.appName = context.getPackageName();

            try {
                this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            }
            catch(PackageManager.NameNotFoundException ex) {
                EncryptedLogger.logDebug(TAG, "$MSG1 ", ex);
                // -1 marks an app version that could not be read.
                this.appVersion = -1;
            }
            this.osBuildNumber = Build.DISPLAY;
            this.osVersion = Build.VERSION.RELEASE;

            this.carrier = telephonyManager.getNetworkOperatorName();

            // Null for codes not in the lookup maps. toMap() then stores a null value.
            this.networkTypeString = networkTypeNames.get(telephonyManager.getNetworkType());
            this.phoneTypeString = phoneTypeNames.get(telephonyManager.getPhoneType());
        }

        protected HashMap<String, String> toMap() {
            HashMap<String, String> map = new HashMap<>();
            map.put("sdkVersion", Integer.toString(sdkVersion));
            map.put("deviceID", deviceId);
            map.put("appName", appName);
            map.put("appVersion", Integer.toString(appVersion));
            map.put("osBuildNumber", osBuildNumber);
            map.put("osVersion", osVersion);
            map.put("carrier", carrier);
            map.put("networkTypeString", networkTypeString);
            map.put("phoneTypeString", phoneTypeString);
            return map;
        }
    }
}
