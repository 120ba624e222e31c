/*
 * Wraps one purchase record that Gson parses from a purchase-data JSON string, and keeps the raw
 * JSON and its signature alongside the parsed fields. createInstance is the entry point: it fills
 * the fields whose names match JSON keys, attaches the original string and signature, and marks
 * the purchase PENDING. setVerificationState is the only shown way to change that state
 * afterwards.
 */
package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;

/**
 * Corresponds to a PurchaseData object as defined in the Google Play Billing spec:
 * https://developer.android.com/google/play/billing/api.html#getPurchases
 * <p/>
 * <code>
 * {
 * "orderId":"12999763169054705758.1371079406387615",
 * "packageName":"com.example.app",
 * "productId":"exampleSku",
 * "purchaseTime":1345678900000,
 * "purchaseState":0,
 * "developerPayload":"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ",
 * "purchaseToken":"rojeslcdyyiapnqcynkjyyjh"
 * }
 * </code>
 */
public class Purchase {
    /**
     * A single Gson instance is shared, and Gson is thread-safe, so parses on the background
     * inventory-query thread can use it too.
     */
    private static final Gson gson = new Gson();
    private boolean autoRenewing;
    private String developerPayload;
    /**
     * Gson builds the object through the default constructor, so this stays "inapp" unless the
     * JSON carries an itemType key.
     */
    private String itemType = "inapp";
    private String orderId;
    private String originalJson;
    private String packageName;
    private String productId;
    private int purchaseState;
    private long purchaseTime;
    private String purchaseToken;
    private String signature;
    private String token;
    private VerificationState verificationState;

    static Purchase createInstance(String originalJson, String signature) {
        // Gson returns null for empty input, which would fail on the next line; malformed JSON
        // throws instead.
        Purchase purchase = gson.fromJson(originalJson, Purchase.class);
        // The raw text is kept verbatim next to its signature, so the pair can be checked exactly
        // as it was received.
        purchase.originalJson = originalJson;
        purchase.signature = signature;
        purchase.verificationState = VerificationState.PENDING;
        return purchase;
    }

    String getDeveloperPayload() {
        return developerPayload;
    }

    String getOriginalJson() {
        return originalJson;
    }

    int getPurchaseState() {
        return purchaseState;
    }

    String getSignature() {
        return signature;
    }

    /**
     * The SKU is the JSON productId field.
     */
    public String getSku() {
        return productId;
    }

    VerificationState getVerificationState() {
        return verificationState;
    }

    void setVerificationState(VerificationState verificationState) {
        this.verificationState = verificationState;
    }

    public enum VerificationState {
        PENDING,
        VERIFIED,
        FAILED
    }
}
