/*
 * Holds one edition's access flag, view and download URLs, decryption key, access key, ownership
 * flag and price. The SKU is not stored; it is derived from the numeric edition id each time it is
 * asked for. The ownership and price setters are package-private, so only billing-package code can
 * change those two values.
 */
package com.zalvitro.androidreader.billing;

@SuppressWarnings("UnusedDeclaration")
public class Edition {
    private boolean access;
    private String articleViewUrl;
    private String contentDecryptionKey;
    private long editionId;
    private String key;
    private String name;

    private boolean owned;
    private String price;
    private String url;
    private String wrapperZipUrl;

    public boolean getAccess() {
        return access;
    }

    public String getArticleViewUrl() {
        return articleViewUrl;
    }

    public String getContentDecryptionKey() {
        return contentDecryptionKey;
    }

    /**
     * Boxes the primitive field, so the result is never null and is 0 when no id was set.
     */
    public Long getEditionId() {
        return editionId;
    }

    /**
     * True only when the key is non-null and not the empty string; a key made only of spaces still
     * counts as present.
     */
    boolean getHasKey() {
        return key != null && !key.equals("");
    }

    boolean getIsOwned() {
        return owned;
    }

    public String getKey() {
        return key;
    }

    /**
     * Computed on each call from editionId through PurchaseUtils, so it follows the id rather than
     * a stored SKU string.
     */
    public String getSku() {
        return PurchaseUtils.toEditionSku(editionId);
    }

    public String getUrl() {
        return url;
    }

    public String getWrapperZipUrl() {
        return wrapperZipUrl;
    }

    public void setArticleViewUrl(String articleViewUrl) {
        this.articleViewUrl = articleViewUrl;
    }

    public void setContentDecryptionKey(String contentDecryptionKey) {
        this.contentDecryptionKey = contentDecryptionKey;
    }

    void setIsOwned(boolean owned) {
        this.owned = owned;
    }

    public void setKey(String key) {
        this.key = key;
    }

    void setPrice(String price) {
        this.price = price;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWrapperZipUrl(String wrapperZipUrl) {
        this.wrapperZipUrl = wrapperZipUrl;
    }
}
