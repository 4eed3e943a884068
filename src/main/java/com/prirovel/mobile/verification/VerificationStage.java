package com.prirovel.mobile.verification;

/**
 * This utility bundles together the various stages of Verification into a simple enumeration.
 */
public class VerificationStage {
    public static final int SETUP = -1;
    public static final int REQUEST_TOKEN = 0;
    public static final int START = 1;
    public static final int INITIATE = 2;
    public static final int FINALIZE = 3;

    public static final String[] descriptions;
    static {
        // The order must follow the codes: index is stageCode + 1, so SETUP (-1) gives "Setup" and
        // FINALIZE (3) gives "Finalize".
        descriptions = new String[] { "Setup", "RequestToken", "Start", "Initiate", "Finalize" };
    }

    /**
     * A code outside -1..3 throws ArrayIndexOutOfBoundsException.
     */
    public static String getDescription(int stageCode) { return descriptions[stageCode - SETUP]; }
}
