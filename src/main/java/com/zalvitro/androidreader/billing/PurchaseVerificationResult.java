/*
 * Holds the outcome of a purchase-verification request, built by URL-decoding a JSON string and
 * letting Gson fill the fields by name. It carries success and request-failed flags together with
 * the granted edition's access key, decryption key and URLs. When verification fails, it carries
 * an error code, an HTTP status and the error text instead. getMessageForErrorStatus maps the HTTP
 * status to a display string from StringValues.
 */
package com.zalvitro.androidreader.billing;

import com.google.gson.Gson;
import com.zalvitro.androidreader.helpers.StringValues;
import com.zalvitro.androidreader.helpers.UrlDecoder;

@SuppressWarnings("UnusedDeclaration")
public class PurchaseVerificationResult {
    private static final Gson gson = new Gson();
    private String articleViewUrl;
    private String contentDecryptionKey;
    private long editionId;
    private String errorThrown;
    private int errorCode;
    private int errorStatus;

    /**
     * This is the access key read by getAccessKey and hasAccessKey.
     */
    private String key;

    private String purchaseVerificationType;

    private boolean requestFailed;
    private boolean success;
    private String url;
    private String wrapperZipUrl;

    /**
     * The constructor is private, so callers obtain instances only from createFromEncodedJson;
     * Gson can still use it through reflection.
     */
    private PurchaseVerificationResult() {
    }

    public static PurchaseVerificationResult createFromEncodedJson(String json) {
        // The input arrives percent-encoded and must be decoded before parsing; if the decoded
        // text is empty, Gson returns null rather than an instance.
        String decoded = UrlDecoder.decode(json);
        return gson.fromJson(decoded, PurchaseVerificationResult.class);
    }

    public String getAccessKey() {
        return key;
    }

    public String getArticleViewUrl() {
        return articleViewUrl;
    }

    public String getContentDecryptionKey() {
        return contentDecryptionKey;
    }

    public long getEditionId() {
        return editionId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * HTTP status code related to the error.
     *
     * @return HTTP status code.
     */
    public int getErrorStatus() {
        return errorStatus;
    }

    public String getErrorThrown() {
        return errorThrown;
    }

    public String getMessageForErrorStatus() {
        // Statuses in the 5xx range are reported as internal server errors.
        int errorStatus = getErrorStatus();
        // For example, a status of 503 falls within 500 to 599 and yields the
        // internal-server-error text. A status of 404, of 600, or of 0 when the JSON had no status
        // falls through to the generic text.
        if (errorStatus >= 500 && errorStatus < 600) {
            return StringValues.getString("purchasing.errors.verificationFailed.internalServerError");
        }
        return StringValues.getString("purchasing.errors.verificationFailed.genericError");
    }

    public String getPurchaseVerificationType() {
        return purchaseVerificationType;
    }

    public String getUrl() {
        return url;
    }

    public String getWrapperZipUrl() {
        return wrapperZipUrl;
    }

    public boolean hasAccessKey() {
        // A key that is null or empty counts as absent, which is the same rule as
        // Edition.getHasKey.
        return getAccessKey() != null && !getAccessKey().equals("");
    }

    /**
     * Reports the JSON requestFailed field, which is independent of the success flag read by
     * verificationSucceeded.
     */
    public boolean requestFailedToSend() {
        return requestFailed;
    }

    public boolean verificationSucceeded() {
        return success;
    }
}
