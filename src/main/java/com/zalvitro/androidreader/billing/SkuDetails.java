package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;

/**
 * Corresponds to a SKU Details object as defined in the Google Play Billing spec:
 * https://developer.android.com/google/play/billing/api.html#querySkuDetails
 * <p/>
 * <code>
 * {
 * "productId" : "exampleSku",
 * "type" : "inapp",
 * "price" : "$5.00",
 * "title" : "Example Title",
 * "description" : "This is an example description."
 * }
 * </code>
 */
class SkuDetails {
    private static final Gson gson = new Gson();

    private String description;
    private final String itemType = "inapp";
    private String price;
    private long price_amount_micros;
    private String price_currency_code;
    private String productId;
    private String title;
    private String type;

    SkuDetails() {
    }

    /**
     * Gson matches fields by name, which is why price_amount_micros and price_currency_code keep
     * the JSON key spelling.
     */
    static SkuDetails createInstance(String jsonSkuDetails) {
        return gson.fromJson(jsonSkuDetails, SkuDetails.class);
    }

    public String getDescription() {
        return description;
    }

    /**
     * This is the formatted display string, such as "$5.00", not a number to compute with.
     */
    String getPrice() {
        return price;
    }

    public String getSku() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
