/*
 * Receives Verification's progress callbacks, delivered through its message handler.
 */
package com.prirovel.mobile.verification;

public interface VerificationListener {
    void onSuccess();
    void onStageStart(int stageCode);
    void onStageSuccess(int stageCode);
    /**
     * Called once a stage fails, which ends that run.
     */
    void onStageFailure(int stageCode);
}
