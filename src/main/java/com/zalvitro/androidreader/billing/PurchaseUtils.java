package com.zalvitro.androidreader.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.zalvitro.androidreader.helpers.LogUtils;

/**
 * Helper methods for handling purchase-related data.
 */
public final class PurchaseUtils {
    /**
     * Returns the output of a purchase ID converted to a SKU string.
     * @param editionId ID to be converted to the edition SKU.
     * @return SKU string for the purchase ID.
     */
    public static String toEditionSku(Long editionId) {
        // For example, 42 gives "edition42"; a null ID gives "editionnull".
        return "edition" + editionId;
    }

    /**
     * Returns the server API-friendly version of a given SKU string.
     * @param sku SKU string to convert to its server API-friendly format.
     * @return Converted version of the specified SKU.
     */
    public static String toApiSku(String sku) {
        // For example, "edition42" gives "vendor_edition42".
        return "vendor_" + sku;
    }

    /**
     * Returns the purchase ID for the specified SKU string.
     * @param sku SKU to get a purchase ID for.
     * @return Purchase ID for the specified SKU string. Returns 0 for an unparseable SKU string.
     */
    static long parseEditionId(String sku) {
        long editionId = 0;
        try {
            // Every occurrence of "edition" is removed before parsing, for example "edition42"
            // gives 42. A null SKU throws NullPointerException, which is not caught here.
            editionId = Long.parseLong(sku.replace("edition", ""));
        } catch (NumberFormatException e) {
        	// Falls back to 0, which applyUpdate treats as no edition.
        	LogUtils.logError("PurchaseUtils", "Cannot retrieve edition ID from sku '" + sku + "'");
        }
        return editionId;
    }

    /**
     * Confirms the developer payload string is an exact match to the server payload string.
     * @param purchase Purchase whose payload should be validated.
     * @return True if the developer payload is an exact match for the purchase payload.
     */
    public static boolean hasValidPayload(Purchase purchase) {
        // The payload must equal "vendor_" plus the SKU exactly; a null payload throws
        // NullPointerException.
        return purchase.getDeveloperPayload().equals(toApiSku(purchase.getSku()));
    }

    /**
     * Gets the response code for an in-app billing response.
     * @param response The Intent Extras or Bundle which contains a response code.
     * @return The response code for the in-app billing response.
     */
    @SuppressWarnings("boxing")
    static int getResponseCode(Parcelable response) {
    	Object oCode;
    	String traceRType;
    	// Anything that is not a Bundle is cast to Intent, so any other Parcelable throws
    	// ClassCastException.
    	if (response instanceof Bundle) {
    	    oCode = ((Bundle)response).get("RESPONSE_CODE");
    	    traceRType = "bundle";
    	} else {
    		oCode = ((Intent) response).getExtras().get("RESPONSE_CODE");
    		traceRType = "intent";
    	}
        if (oCode == null) {
        	LogUtils.logVerbose("PurchaseUtils", traceRType + " has null response code. Assuming OK (known issue)");
            // A missing code is treated as 0, the OK response.
            return 0;
        } else if (!(oCode instanceof Integer) && !(oCode instanceof Long)) {
        	String type = oCode.getClass().getName();
        	LogUtils.logError("PurchaseUtils", "Unexpected type for " + traceRType + " response: " + type);
            throw new RuntimeException("Unexpected type for bundle response code: " + type);
        }
        // Long codes are narrowed to int, so values outside the int range wrap around.
        return ((Number)oCode).intValue();
    }
}
