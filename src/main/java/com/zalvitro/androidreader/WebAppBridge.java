/*
 * Declares the operations through which native code drives the web app and the screens around it.
 * These cover toolbar and category updates, in-app browser, PDF and article navigation, the login
 * box and credentials, edition storage and loading state, and the purchase flow.
 */
package com.zalvitro.androidreader;

import android.content.Intent;

import java.util.List;

/**
 * Interface for controlling WebApps from Native Code.
 */
public interface WebAppBridge {

    void updateToolbarState(long editionId, String title);

    void goToLatestEdition(Long editionId, String accessibility, String downloadDate);

    void openInAppBrowser(String url);

    void submitCredentials(String email, String password);

    void showLoginBoxMessage(String message, boolean isError);

    void persistEditions(String owner, boolean resetThumbs, String editionsJson);

    /**
     * The arguments follow the function name as variable-length strings.
     */
    void callFunctionWithArgs(String functionName, String... args);

    void startIntents(List<Intent> intents, int errorMessageId);

    void setAppLocked(boolean locked);

    void setLoadingWithMessage(boolean isLoading, String message);

    void showModal(String[] params);

    /**
     * Returns a boolean, and errorMessageId is a string resource; the toolbar passes the browser
     * failure message here.
     */
    boolean launchIntent(Intent intent, int errorMessageId);

    void openPdf(String url);

    /**
     * Callers pass a dotted method name such as AppApi.closePurchaseView. String arguments come
     * already quoted as script literals, and flags come as the text true or false.
     */
    void invokeApi(String methodName, String... args);

    void showEditionModal(String[] labels);

    void forwardToSideWebView(String message);

    void showLoginBox(String[] labels);

    void openInArticleFragment(String url);

    void sendUserCredentials();

    void resetPassword(String encodedEmail);

    void showMainFragment();

    void fetchUrl(String url);

    void refreshNavButtons();

    void openOnlineEdition(String url);

    void sendEditionList(String editionEntriesJson);

    void showSettings();

    void setLatestEdition(String editionId);

    void forwardToOpenEdition(String message);

    void showPendingError();

    void onUrlLoaded(String url);

    void hideSideWebView();

    void reloadMain(String url);

    void selectCategory(String categoryCode);

    void closeLoginBox();

    void queueErrorMessage(String message);

    void showSideWebView();

    void launchPurchase(String param);

    void onPurchaseVerified(String param);

    void updateCategories(String categoriesJson);
}
