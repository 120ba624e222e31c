/*
 * Singleton that derives which downloads view is shown from the registered fragment's current URL.
 * Without a fragment, or without "editionList" in the URL, the mode is OTHER. A URL that also
 * contains "downloadsOnly" gives a combined mode split by the view=downloaded parameter when the
 * combined view is enabled, and DOWNLOADS otherwise. Any other edition-list URL gives
 * EDITION_LIST.
 */
package com.zalvitro.androidreader.helpers;

import com.zalvitro.androidreader.fragments.BlankMainFragment;

public enum DownloadsViewState {

    INSTANCE;

    private BlankMainFragment fragment;
    /**
     * Null means not yet computed. The first result is kept for the singleton's lifetime,
     * including a false that was read before the config was loaded.
     */
    private Boolean combinedDownloadsCache;

    public void setFragment(BlankMainFragment fragment) {
        this.fragment = fragment;
    }

    public boolean isEditionList() {
        return resolveViewMode() == ViewMode.EDITION_LIST;
    }

    public boolean isCombinedDownloadsOwned() {
        return resolveViewMode() == ViewMode.COMBINED_DOWNLOADS_OWNED;
    }

    private ViewMode resolveViewMode() {
        if (fragment == null || !isEditionListUrl()) {
            return ViewMode.OTHER;
        }

        // Checked only after the editionList test, so both substrings must be present.
        if (isDownloadsOnlyUrl()) {
            if (isCombinedDownloadsEnabled()) {
                return isViewDownloaded() ?
                        ViewMode.COMBINED_DOWNLOADS_DOWNLOADED :
                        ViewMode.COMBINED_DOWNLOADS_OWNED;

            } else {
                return ViewMode.DOWNLOADS;
            }
        }

        return ViewMode.EDITION_LIST;
    }

    private boolean isCombinedDownloadsEnabled() {
        if (combinedDownloadsCache == null) {
            combinedDownloadsCache = ConfigValues.getBoolean("enableCombinedDownloadsView") &&
                    !ConfigValues.getBoolean("isPreview");
        }
        return combinedDownloadsCache;
    }

    private boolean isViewDownloaded() {
        String viewFilter = UriUtils.getQueryParameter(fragment.getUrl(), "view");
        // Only an exact "downloaded" selects the downloaded tab; an absent or different value
        // selects the owned tab.
        return viewFilter != null && viewFilter.equals("downloaded");
    }

    private boolean isDownloadsOnlyUrl() {
        return fragment.getUrl().contains("downloadsOnly");
    }

    private boolean isEditionListUrl() {
        return fragment.getUrl().contains("editionList");
    }

    private enum ViewMode {
        EDITION_LIST, DOWNLOADS, COMBINED_DOWNLOADS_OWNED, COMBINED_DOWNLOADS_DOWNLOADED, OTHER
    }
}
