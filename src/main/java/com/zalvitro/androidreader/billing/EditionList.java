package com.zalvitro.androidreader.billing;

import com.zalvitro.androidreader.helpers.LogUtils;
import com.zalvitro.androidreader.helpers.UrlDecoder;
import com.zalvitro.androidreader.helpers.UriEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores editions and provides a method for decoding and
 * updating editions with key or in-app billing details.
 */
public class EditionList {
    /**
     * Interface for updating the stored editions.
     */
    private interface EditionUpdater {
        /**
         * Called for each stored edition ID which matches an ID
         * in the set of edition data to be updated.
         * @param value Corresponding value for the edition retrieved from the updating set.
         * @param edition Edition to be updated.
         */
        void apply(Object value, Edition edition);
    }

    private static final com.google.gson.Gson gson = new com.google.gson.Gson();

    private Map<Long, Edition> editions;
    private Map<Long, String> keys;
    private Map<Long, String> urls;
    private Map<Long, String> articleViewUrls;
    private Map<Long, String> wrapperZipUrls;
    private Map<String, SkuDetails> skuDetails;
    private Map<String, Purchase> purchases;
    private Map<Long, String> contentDecryptionKeys;

    /**
     * Creates an EditionList and parses its editions from the specified JSON.
     * @param json JSON which will be parsed for editions.
     */
    private EditionList(final String json) {
        parseEditions(json);
    }

    /**
     * Creates an EditionList instance associated with the specified encoded JSON.
     * @param json Encoded JSON which will be parsed for editions.
     * @return EditionList instance for the decoded JSON string, or null if the JSON is null.
     */
    public static EditionList parse(final String json) {
	    return json == null ? null : new EditionList(UrlDecoder.decode(json));
    }

    /**
     * Parses the specified JSON for editions and stores it, updating
     * the editions with owned items, prices and keys.
     * @param json JSON to parse and store.
     */
    private synchronized void parseEditions(final String json) {
        editions = new HashMap<Long, Edition>();
        // Gson returns null for a null or empty JSON string, so the loop below throws
        // NullPointerException in that case; a JSON null inside the array gives a null element
        // that fails on getEditionId().
        Edition[] ed = gson.fromJson(json, Edition[].class);
        for (Edition e : ed) {
            // A later edition with the same ID replaces an earlier one, so only the last duplicate
            // survives.
            editions.put(e.getEditionId(), e);
        }

        // The editions map was just rebuilt from scratch, so the data cached by earlier update
        // calls is reapplied here; without this, a reload would drop ownership, prices, keys, URLs
        // and content decryption keys.
        updateOwnedItems(purchases);
        updatePrices(skuDetails);
        updateKeys(keys);
        updateUrls(urls);
        updateArticleViewUrls(articleViewUrls);
        updateWrapperZipUrls(wrapperZipUrls);
        updateContentDecryptionKeys(contentDecryptionKeys);
    }

    /**
     * @return The JSON string for this editions list.
     */
    private synchronized String toJson() {
        return gson.toJson(editions.values().toArray());
    }

    /**
     * Updates the stored editions list with the specified keys.
     * @param keys Keys to be applied to the stored editions list.
     */
    private void updateKeys(final Map<Long, String> keys) {
        if (keys == null) {
            LogUtils.logVerbose("EditionList", "No keys to update editions list with");
            return;
        }

        // The map is kept by reference, so later put() calls in setKey change this same stored
        // map.
        this.keys = keys;
        applyUpdate(keys, new EditionUpdater() {
            @Override
            public void apply(final Object value, final Edition edition) {
                edition.setKey((String)value);
            }
        });
        LogUtils.logVerbose("EditionList", "Updated stored editions list with keys (" + keys.size() + " keys).");
    }

    /**
     * Updates the stored editions list with the specified URLs.
     * @param urls URLs to be applied to the stored editions list.
     */
    private void updateUrls(final Map<Long, String> urls) {
        if (urls == null) {
            LogUtils.logVerbose("EditionList", "No urls to update editions list with");
            return;
        }

        this.urls = urls;
        applyUpdate(urls, new EditionUpdater() {
            @Override
            public void apply(final Object value, final Edition edition) {
                edition.setUrl((String)value);
            }
        });
        LogUtils.logVerbose("EditionList", "Updated stored editions list with urls (" + urls.size() + " urls).");
    }


    private void updateWrapperZipUrls(final Map<Long, String> wrapperZipUrls) {
        if (wrapperZipUrls == null) {
            LogUtils.logVerbose("EditionList", "No wrapper zip urls to update editions list with");
            return;
        }

        this.wrapperZipUrls = wrapperZipUrls;
        applyUpdate(wrapperZipUrls, new EditionUpdater() {
            @Override
            public void apply(final Object value, final Edition edition) {
                edition.setWrapperZipUrl((String)value);
            }
        });
        LogUtils.logVerbose("EditionList", "Updated stored editions list with wrapper zip urls (" + wrapperZipUrls.size() + " wrapper zip urls).");
    }


    /**
     * Loads encoded edition data into this edition list.
     * @param json Encoded JSON which will be parsed for editions.
     */
    public void load(final String json) {
        parseEditions(UrlDecoder.decode(json));
    }

    private void updateArticleViewUrls(final Map<Long, String> articleViewUrls) {
        if (articleViewUrls == null) {
            LogUtils.logVerbose("EditionList", "No article view urls to update editions list with");
            return;
        }

        this.articleViewUrls = articleViewUrls;
        applyUpdate(articleViewUrls, new EditionUpdater() {
            @Override
            public void apply(final Object value, final Edition edition) {
                edition.setArticleViewUrl((String)value);
            }
        });
        LogUtils.logVerbose("EditionList", "Updated stored editions list with article view urls (" + articleViewUrls.size() + " article view urls).");
    }

    private void updateContentDecryptionKeys(final Map<Long, String> contentDecryptionKeys) {
        if (contentDecryptionKeys == null) {
            LogUtils.logVerbose("EditionList", "No content decryption key to update editions list with");
            return;
        }

        this.contentDecryptionKeys = contentDecryptionKeys;
        applyUpdate(contentDecryptionKeys, new EditionUpdater() {
            @Override
            public void apply(final Object value, final Edition edition) {
                edition.setContentDecryptionKey((String)value);
            }
        });
        LogUtils.logVerbose("EditionList", "Updated stored editions list with content decryption keys (" + contentDecryptionKeys.size() + " content decryption keys).");
    }

    /**
     * @return A list of all of the stored edition IDs.
     */
    public synchronized List<Long> getEditionIds() {
        List<Long> ids = new ArrayList<Long>();
        ids.addAll(editions.keySet());
        return ids;
    }

    /**
     * @return The encoded JSON for this edition list.
     */
    public synchronized String getEncodedJson() {
        return UriEncoder.encode(toJson());
    }

    /**
     * Updates the stored editions list with the specified inventory prices.
     * @param skuDetails Holds inventory item details to be applied to the stored editions.
     */
    public void updatePrices(Map<String, SkuDetails> skuDetails) {
        if (skuDetails == null) {
            LogUtils.logVerbose("EditionList", "No available items to update editions list with");
            return;
        }

        this.skuDetails = skuDetails;
        applyUpdate(skuDetails, new EditionUpdater() {
            @Override
            public void apply(final Object value, final Edition edition) {
                SkuDetails details = (SkuDetails)value;
                edition.setPrice(details.getPrice());
            }
        });
        LogUtils.logVerbose("EditionList", "Updated stored edition list with prices (" +
                				   skuDetails.size() + " purchasable items).");
    }

    /**
     * Updates the stored editions list with all of the owned items in the specified list.
     * @param purchases The purchase details used to update the stored editions.
     */
    public synchronized void updateOwnedItems(Map<String, Purchase> purchases) {
        if (purchases == null) {
            LogUtils.logVerbose("EditionList", "No owned items to update editions list with");
            return;
        }

        this.purchases = purchases;
        applyUpdate(purchases, new EditionUpdater() {
            @Override
            public void apply(final Object value, final Edition edition) {
                Purchase p = (Purchase)value;
                // Only purchase state 0 marks an edition owned; other states leave the flag as it
                // was and never clear it.
                if (p.getPurchaseState() == 0) {
                    edition.setIsOwned(true);
                }
            }
        });
        LogUtils.logVerbose("EditionList", "Updated stored edition list with owned items (" +
                				   purchases.size() + " owned items).");
    }

    /**
     * Sets the wrapper zip url for the specified edition.
     * @param editionId ID of the edition to set the wrapper zip url for.
     * @param wrapperZipUrl Wrapper zip url to set.
     */
    public void setWrapperZipUrl(final Long editionId, final String wrapperZipUrl) {
        // Unlike the other members, these setters are not synchronized until they reach
        // applyUpdate, so concurrent callers can race on the lazily created map.
        if (wrapperZipUrls == null) {
            wrapperZipUrls = new HashMap<Long, String>();
        }

        // The value is stored even when no edition has this ID, so it is applied if a later load
        // brings that edition in.
        wrapperZipUrls.put(editionId, wrapperZipUrl);
        // The whole map is reapplied on every call, so one set costs one pass over all stored
        // entries.
        updateWrapperZipUrls(wrapperZipUrls);
    }

    /**
     * Sets the key for the specified edition.
     * @param editionId ID of the edition to set the key for.
     * @param key Key to set.
     */
    public void setKey(final Long editionId, final String key) {
        if (keys == null) {
            keys = new HashMap<Long, String>();
        }

        keys.put(editionId, key);
        updateKeys(keys);
    }

    /**
     * Sets the edition file URL for the specified edition.
     * @param editionId ID of the edition to set the URL for.
     * @param url URL to set.
     */
    public void setUrl(final Long editionId, final String url) {
        if (urls == null) {
            urls = new HashMap<Long, String>();
        }

        urls.put(editionId, url);
        updateUrls(urls);
    }

    public void setArticleViewUrl(final Long editionId, final String articleViewUrl) {
        if (articleViewUrls == null) {
            articleViewUrls = new HashMap<Long, String>();
        }

        articleViewUrls.put(editionId, articleViewUrl);
        updateArticleViewUrls(articleViewUrls);
    }

    public void setContentDecryptionKey(final Long editionId, final String contentDecryptionKey) {
        if (contentDecryptionKeys == null) {
            contentDecryptionKeys = new HashMap<Long, String>();
        }
        contentDecryptionKeys.put(editionId, contentDecryptionKey);
        updateContentDecryptionKeys(contentDecryptionKeys);
    }

    /**
     * @return The list of SKUs for which to query inventory.
     */
    public synchronized List<String> getSkus() {
        // Holds one SKU per stored edition, in HashMap order; a null SKU is added as it is.
        List<String> skus = new ArrayList<String>();
        for (Edition e : editions.values()) {
            skus.add(e.getSku());
        }
        return skus;
    }

    /**
     * Determines if the specified edition can be (re)purchased.
     * @param editionId ID of the edition to be purchased.
     * @return True if the edition is stored, not owned and has no access, false otherwise.
     */
    public boolean isPurchasable(Long editionId) {
        boolean purchasable = false;
        // An ID that is not stored is reported as not purchasable.
        if (editions.containsKey(editionId)) {
            Edition edition = editions.get(editionId);
            if (!edition.getIsOwned() && !edition.getAccess()) {
                purchasable = true;
            }
        }
        return purchasable;
    }

    /**
     * Iterates over the stored editions, calling the selected updater for each
     * stored edition IDs which matches that of an edition in the source map.
     * @param updateSource Map of edition data to be applied to the stored editions.
     * @param updater The updater which will be called for each edition in the
     *                update source map which matches a stored edition ID.
     */
    private synchronized void applyUpdate(final Map<?, ?> updateSource, final EditionUpdater updater) {
        if (updateSource == null || updateSource.isEmpty()) {
            return;
        }

        for (Map.Entry<?, ?> entry : updateSource.entrySet()) {
            // Keys that are neither Long nor String stay 0 and are skipped by the check below.
            Long editionId = 0l;
            Object key = entry.getKey();
            if (key instanceof Long) {
                editionId = ((Long)key).longValue();
            } else if (key instanceof String) {
                // String keys are SKUs such as "edition42", which give 42; a SKU that cannot be
                // parsed gives 0 and is ignored.
                editionId = PurchaseUtils.parseEditionId((String)key);
            }
            // Only positive IDs that match a stored edition are updated; entries for unknown
            // editions are silently dropped.
            if (editionId > 0 && editions.containsKey(editionId)) {
                updater.apply(entry.getValue(), editions.get(editionId));
            }
        }
    }

	public boolean hasKey(Long editionId) {
		// Returns false for an unstored ID instead of throwing.
		return editions.containsKey(editionId) && editions.get(editionId).getHasKey();
	}
}
