package com.zalvitro.androidreader.billing.listeners;

import com.zalvitro.androidreader.billing.BillingResponse;
import com.zalvitro.androidreader.billing.Purchase;

/**
 * Listener interface for handling purchases which have been processed.
 */
public interface PurchaseListener {
    /**
     * Callback to be executed when a purchase has completed.
     * @param response Response object containing details of the purchase transaction.
     * @param purchase Holds purchase details for a completed in-app purchase.
     */
    void onPurchaseFinished(BillingResponse response, Purchase purchase);
}
