package com.zalvitro.androidreader.callbacks;

/**
 * Called once every purchase in an inventory has settled its verification.
 */
public interface VerificationCallback {
    /**
     * Runs only after the last pending verification has settled, whether or not it passed.
     */
    void onVerificationsCompleted();
}
