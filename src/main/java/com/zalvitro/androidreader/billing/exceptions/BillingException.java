package com.zalvitro.androidreader.billing.exceptions;

import com.zalvitro.androidreader.billing.BillingResponse;

/**
 * Holds a billing response for which a transaction cannot be completed.
 */
public class BillingException extends Exception {
	private BillingResponse response;

    /**
     * @return The billing response associated with this exception.
     */
    public BillingResponse getResponse() {
        return response;
    }

    /**
     * Constructs an exception using the specified data object.
     * @param response Holds details for a billing error.
     */
    private BillingException(BillingResponse response) {
        // Passes no cause, so getCause() returns null.
        this(response, null);
    }

    /**
     * Constructs an exception using the specified response code and message.
     * @param responseCode Billing response code.
     * @param message Error message.
     */
    public BillingException(int responseCode, String message) {
    	this(new BillingResponse(responseCode, message));
    }

    /**
     * Constructs an exception using the specified response code, message and inner exception.
     * @param responseCode Billing response code.
     * @param message Error message.
     * @param inner Inner exception.
     */
    public BillingException(int responseCode, String message, Exception inner) {
    	this(new BillingResponse(responseCode, message), inner);
    }

    /**
     * Constructs an exception using the specified data object and inner exception.
     * @param response Holds details for a billing error.
     * @param inner Inner exception.
     */
    public BillingException(BillingResponse response, Exception inner) {
        // The response must not be null, because its message is read before anything else; the
        // response message becomes this exception's message.
        super(response.getMessage(), inner);
        this.response = response;
    }
}
