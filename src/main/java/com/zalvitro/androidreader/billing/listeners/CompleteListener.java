package com.zalvitro.androidreader.billing.listeners;

/**
 * Listener interface implemented by UI elements which require
 * notification on completion of an asynchronous operation.
 */
public interface CompleteListener {
    /**
     * Callback to be executed when the operation has completed.
     */
    void onComplete();
}
