package com.zalvitro.androidreader.billing;

/**
 * Represents the result of a billing in-app request.
 */
public class BillingResponse {
    private int responseCode;
    private String message;

    /**
     * Constructor
     *
     * @param responseCode Billing response code
     */
    public BillingResponse(int responseCode) {
        this.responseCode = responseCode;
        message = describeResponse(responseCode);
    }

    /**
     * Constructor
     *
     * @param responseCode Billing response code
     * @param additionalMessage Message accompanying the response code
     */
    public BillingResponse(int responseCode, String additionalMessage) {
        this.responseCode = responseCode;
        // A null or blank message falls back to the plain description.
        if (additionalMessage == null || additionalMessage.trim().length() == 0) {
            message = describeResponse(responseCode);
        } else {
            // For example, (1, "Unable to buy item") gives "Unable to buy item (response: 1: User
            // Canceled)".
            message = additionalMessage + " (response: " + describeResponse(responseCode) + ")";
        }
    }

    /**
     * Get description of the response.
     *
     * @return Description
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get code of the response.
     *
     * @return Code
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Checks if the request was a failure
     *
     * @return True if failure, false otherwise
     */
    public boolean isFailure() {
        // Any nonzero code is a failure, including this helper's negative codes.
        return !isSuccess();
    }

    /**
     * Checks if the request was a success
     *
     * @return True if success, false otherwise
     */
    public boolean isSuccess() {
        return responseCode == 0;
    }

    @Override
    public String toString() {
        return "BillingResult: " + getMessage();
    }

    /**
     * Codes -1000 to -1004 are this helper's own; 0 to 8 come from the billing service. The result
     * always starts with the number: 7 gives "7: Item already owned", and an unlisted 42 gives
     * "42: Unknown result code".
     */
    static String describeResponse(int response) {
        String responseString = "";
        switch (response) {
            case -1004:
                responseString = ": Unknown error";
                break;
            case -1003:
                responseString = ": Unknown purchase response";
                break;
            case -1002:
                responseString = ": Send intent failed";
                break;
            case -1001:
                responseString = ": Bad response";
                break;
            case -1000:
                responseString = ": Remote exception";
                break;
            case 0:
                responseString = ": OK";
                break;
            case 1:
                responseString = ": User Canceled";
                break;
            case 2:
                responseString = ": Service Unavailable (No network connection)";
                break;
            case 3:
                responseString = ": Billing Unavailable";
                break;
            case 4:
                responseString = ": Item unavailable";
                break;
            case 5:
                responseString = ": Developer error";
                break;
            case 6:
                responseString = ": Error";
                break;
            case 7:
                responseString = ": Item already owned";
                break;
            case 8:
                responseString = ": Item not owned";
                break;
            default:
                responseString = ": Unknown result code";
                break;
        }
        return response + responseString;
    }
}
