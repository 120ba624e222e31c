/*
 * Stand-in for the Play Store's billing service (billing API v3), for runs where no store app is
 * there to bind. It does the store's work from its own state: billing is supported, it owns
 * nothing and sells nothing until a test's own call adds a purchase or an item, and a buy intent
 * answers unpaid (the user cancelled) unless a test's own call has set the purchase it completes.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInBillingStore extends IInAppBillingService.Stub {
    /** How many purchases getPurchases answers in one page before it hands on a continuation token. */
    static final int PAGE_SIZE = 2;

    private final Context context;
    private final Map<String, String> pricesBySku = new LinkedHashMap<>();
    private final List<String> ownedPurchases = new ArrayList<>();
    private final List<Bundle> skuDetailsRequests = new ArrayList<>();
    private String pendingPurchaseSku;
    private String pendingPurchasePayload;
    private String lastDeveloperPayload;

    public StandInBillingStore(Context context) {
        this.context = context;
    }

    /** A test's own call: the store sells this SKU at this price. */
    public void addItem(String sku, String price) {
        pricesBySku.put(sku, price);
    }

    /** A test's own call: the store holds a purchase of this SKU made with this payload. */
    public void addOwnedPurchase(String sku, String developerPayload) {
        ownedPurchases.add(purchaseJson(sku, developerPayload));
    }

    /** A test's own call: the next buy intent for this SKU completes as paid. */
    public void completeNextPurchaseOf(String sku) {
        completeNextPurchaseOf(sku, null);
    }

    /** As above, with this payload in the purchase instead of the one the buy intent was asked with. */
    public void completeNextPurchaseOf(String sku, String developerPayload) {
        pendingPurchaseSku = sku;
        pendingPurchasePayload = developerPayload;
    }

    /** The bundles that getSkuDetails was asked with, in order. */
    public List<Bundle> getSkuDetailsRequests() {
        return skuDetailsRequests;
    }

    /**
     * The result that the store's purchase screen gives back for the last buy intent: unpaid
     * (cancelled by the user, code 1) unless a test's own call set the purchase.
     */
    public Intent purchaseResult(String sku) {
        Intent data = new Intent();
        if (sku.equals(pendingPurchaseSku)) {
            pendingPurchaseSku = null;
            String purchase = purchaseJson(sku,
                    pendingPurchasePayload != null ? pendingPurchasePayload : lastDeveloperPayload);
            ownedPurchases.add(purchase);
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", purchase);
            data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
        } else {
            data.putExtra("RESPONSE_CODE", 1);
        }
        return data;
    }

    /** The activity result code that goes with purchaseResult. */
    public int purchaseResultCode(Intent data) {
        return data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        skuDetailsRequests.add(skusBundle);
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String price = pricesBySku.get(sku);
            if (price != null) {
                try {
                    // Real details also carry fields such as price_amount_micros and
                    // price_currency_code, which this stub leaves out.
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", price).put("title", sku).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle result = new Bundle();
        // An owned item still gets a buy intent here, where the real store answers code 7.
        if (!pricesBySku.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 4);
            return result;
        }
        lastDeveloperPayload = developerPayload;
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
                PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        int end = Math.min(start + PAGE_SIZE, ownedPurchases.size());
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String purchase : ownedPurchases.subList(start, end)) {
            try {
                items.add(new JSONObject(purchase).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.add(purchase);
            signatures.add(sign(purchase));
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (end < ownedPurchases.size()) {
            result.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(end));
        }
        return result;
    }

    private String purchaseJson(String sku, String developerPayload) {
        try {
            return new JSONObject().put("orderId", "order." + ownedPurchases.size())
                    .put("packageName", context.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", "token." + sku).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in's own signature: a hash of the purchase data, not a real store key's. */
    private static String sign(String purchase) {
        // The real store signs purchase data with the app's RSA key and gives it as Base64; this
        // hex hash fails any such check.
        return Integer.toHexString(purchase.hashCode());
    }
}
