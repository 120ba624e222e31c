package com.zalvitro.androidreader.billing;

import com.zalvitro.androidreader.callbacks.RequestSender;
import com.zalvitro.androidreader.callbacks.VerificationCallback;
import com.zalvitro.androidreader.billing.Purchase.VerificationState;
import com.zalvitro.androidreader.helpers.LogUtils;
import com.zalvitro.androidreader.helpers.UriEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Holds shop item details and a list of purchases to be verified.
 */
public class PurchaseInventory {
    /**
     * Creates an empty PurchaseInventory instance.
     * @return An empty PurchaseInventory instance.
     */
    public static PurchaseInventory create() {
        return new PurchaseInventory();
    }

    private Map<String, SkuDetails> skuDetails;
    private Map<String, Purchase> purchases;

    /**
     * Initializes empty data objects.
     */
    private PurchaseInventory() {
        skuDetails = new HashMap<String, SkuDetails>();
        purchases = new HashMap<String, Purchase>();
    }

    /**
     * @return Map containing shop item price details.
     */
    public Map<String, SkuDetails> getSkuDetails() {
        // Returns the live map, so changes made by callers change this inventory.
        return skuDetails;
    }

    /**
     * @return The keys (SKUs) of the inventory's purchases.
     */
    Set<String> getPurchaseSkus() {
        // The returned set is a view backed by the purchases map.
        return purchases.keySet();
    }

    /**
     * Gets all purchases which have been verified.
     * @return Map containing all verified purchases by SKU.
     */
    public Map<String, Purchase> getVerifiedPurchases() {
        Map<String, Purchase> verified = new HashMap<String, Purchase>();
        for (Entry<String, Purchase> entry : purchases.entrySet()) {
            Purchase p = entry.getValue();
            if (p.getVerificationState().equals(VerificationState.VERIFIED)) {
                // Entries are re-keyed by the purchase's own SKU, which matches the map key
                // because addPurchase stores by getSku().
                verified.put(p.getSku(), p);
            }
        }
        return verified;
    }

    /**
     * Sets all purchases in this inventory to failed verification.
     */
    public void markAllFailed() {
        for (Purchase p : purchases.values()) {
            p.setVerificationState(VerificationState.FAILED);
        }
    }

    /**
     * Sets the verification state for the specified item, then executes the specified
     * callback when verification of all items in the inventory has completed.
     * @param sku SKU of the purchased item.
     * @param state Verification state to set. Should be 'verified' or 'failed'.
     * @param onVerificationsCompleted Callback to be executed when verification for all items
     *                                 in the inventory has completed.
     */
    public void setVerificationStateAndNotify(String sku,
    		                                  VerificationState state,
    		                                  final VerificationCallback onVerificationsCompleted) {
    		// The new state is stored before the scan, so a call that settles the last pending
    		// item sees everything complete.
    		setVerificationState(sku, state);
    		
    		/* Check the verification of all items in the inventory. */
    		boolean allVerificationsComplete = true;
            int numberFailed = 0;
	    	for (Purchase p : purchases.values()) {
	    		// Any state other than PENDING or FAILED, such as VERIFIED, counts as complete.
	    		if (p.getVerificationState() == VerificationState.PENDING) {
	    			allVerificationsComplete = false;
		    	} else if (p.getVerificationState() == VerificationState.FAILED) {
                    ++numberFailed;
                }
	    	}

	    	/* If all item verifications are completed, handle the completion event. */
	    	if (allVerificationsComplete) {
	    		LogUtils.logVerbose("PurchaseInventory", "Finished verifying all purchases.");
                if (numberFailed > 0) {
                    LogUtils.logError("PurchaseInventory", "Number of purchases failed to verify: " + numberFailed);
                }

	        	// The callback may run more than once, because every call made after all items
	        	// have settled triggers it again; with no purchases it runs at once.
	        	onVerificationsCompleted.onVerificationsCompleted();
	        }
    }

    /**
     * Sets the verification state for the specified item. <strong>This does not evaluate
     * the verification states of the other items in the inventory</strong>. To check all
     * items in the inventory, and execute a callback when all items have been verified,
     * use <code>setVerificationStateAndNotify(String, VerificationState, VerificationCallback)</code> instead.
     * @see #setVerificationStateAndNotify 
     * @param sku SKU of the purchased item.
     * @param state Verification state to set. Should be 'verified' or 'failed'.
     */
    public void setVerificationState(String sku, VerificationState state) {
    	// Unknown SKUs are ignored, so the completion check may never see that item settle.
    	if (purchases.containsKey(sku)) {
    		purchases.get(sku).setVerificationState(state);
    	}
    }

    /**
     * Sends a receipt verification request for all purchases in the list.
     * @param requestSender Verification request sender.
     */
    public void verifyPurchases(RequestSender requestSender) {
        for (Purchase p : purchases.values()) {
            // Every item is marked pending before its own request is sent, but a request that
            // completes before later items are marked can find the rest still unmarked and report
            // completion too early.
            p.setVerificationState(VerificationState.PENDING);
            verifyPurchase(p, "postInventoryQuery", requestSender);
        }
    }

    /**
     * Sends a request to the web endpoint to verify the receipt of a purchase.
     * @param purchase Purchase receipt to be verified.
     * @param verificationType The type of verification being requested, to be used
     *                           as part of the request parameters.
     * @param requestSender The RequestSender used to send the request to the server.
     */
    public void verifyPurchase(Purchase purchase, String verificationType, RequestSender requestSender) {
        String receiptData = purchase.getOriginalJson();       /* JSON string to be converted into a PurchaseReceipt. */
        String receiptSignature = purchase.getSignature();     /* Google Play signature for the purchase request. */
        String encodedReceipt = UriEncoder.encode(receiptData);
        String encodedReceiptSignature = UriEncoder.encode(receiptSignature);
        
        // The signature and verification type are wrapped in double quotes, but the receipt is
        // not, so it is passed as it is.
        encodedReceiptSignature = "\"" + encodedReceiptSignature + "\"";
        String quotedVType = "\"" + verificationType + "\"";
        requestSender.send("AppApi.purchasing.verifyPurchaseReceipt", encodedReceipt, encodedReceiptSignature, quotedVType);
        LogUtils.logVerbose("PurchaseInventory", "Sent verification request for purchase with details: type="
                                  + verificationType + "; sku=" + purchase.getSku()
                                  + "; purchaseData=" + purchase.getOriginalJson()
                                  + "; signature=" + purchase.getSignature()); 
    }

    /**
     * Adds a shop item to the inventory.
     * @param details Details of the shop item to add.
     */
    void addSkuDetails(SkuDetails details) {
        // A later entry with the same SKU replaces the earlier one.
        skuDetails.put(details.getSku(), details);
    }

    /**
     * Adds an item to the list of purchases to be verified.
     * @param p Purchase item to add to the verification list.
     */
    public void addPurchase(Purchase p) {
        // Keyed by SKU, so a second purchase of the same SKU replaces the first.
        purchases.put(p.getSku(), p);
    }
}
