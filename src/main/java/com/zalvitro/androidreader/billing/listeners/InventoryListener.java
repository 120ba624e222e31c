package com.zalvitro.androidreader.billing.listeners;

import com.zalvitro.androidreader.billing.BillingResponse;
import com.zalvitro.androidreader.billing.PurchaseInventory;

/**
 * Listener interface for handling inventory data retrieved from Google Play.
 */
public interface InventoryListener {
    /**
     * Callback to be executed when the store's available items and prices
     * have been obtained from Google Play.
     * @param response Response object containing details of the inventory request.
     * @param inventory Holds available items and prices together with the list
     *                  of purchases to be verified.
     */
    void onInventoryLoaded(BillingResponse response, PurchaseInventory inventory);
}
