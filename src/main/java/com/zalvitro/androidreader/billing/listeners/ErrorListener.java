package com.zalvitro.androidreader.billing.listeners;

import com.zalvitro.androidreader.billing.BillingResponse;

/**
 * Listener interface for handling operations which can fail.
 */
public interface ErrorListener {
    /**
     * Callback to be executed on an error.
     * @param error Billing response data.
     */
    void onError(BillingResponse error);
}
