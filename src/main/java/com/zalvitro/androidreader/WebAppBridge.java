package com.zalvitro.androidreader;

import android.content.Intent;

import java.util.List;

/**
 * Interface for controlling WebApps from Native Code.
 */
public interface WebAppBridge {

    /**
     * Methods taking a String param pass it through as the web app expects it; callers that need a
     * quoted JavaScript string literal must quote it themselves.
     */
    void updateToolbarState(long duration, String name);

    void goToLatestEdition(Long duration, String name, String params);

    void evaluateScript(String js);

    void callFunctionWithArg(String functionName, String arg);

    void setFlag(String flagName, boolean flagValue);

    void setFlagWithValue(String flagName, boolean flagValue, String id);

    /**
     * Each argument is inserted into the call as given, so string values must already be quoted,
     * as ToolbarController does with StringQuoter.
     */
    void callFunctionWithArgs(String functionName, String... args);

    void startIntents(List<Intent> intents, int delay);

    void setLoading(boolean isLoading);

    void setLoadingWithMessage(boolean isLoading, String message);

    void runScripts(String[] scripts);

    /**
     * Returns whether the intent was launched; errorMessageId is a string resource shown when it
     * cannot be.
     */
    boolean launchIntent(Intent intent, int errorMessageId);

    void notifyPageLoaded(String id);

    void invokeApi(String methodName, String... args);

    void showEditionModal(String[] apis);

    void showMessage(String key);

    void showMessages(String[] messages);

    void dismissMessage(String key);

    void clearCache();

    void removeEntry(String uri);

    void reloadPage();

    void fetchUrl(String url);

    void refreshNavButtons();

    void goTo(String pageId);

    void hideElement(String id);

    void hideAll();

    void showElement(String id);

    void setTitle(String param);

    void showPendingError();

    void onUrlLoaded(String param);

    void pauseMedia();

    void playMedia(String url);

    void openLink(String param);

    void stopMedia();

    void saveValue(String param);

    void resumeAll();

    void launchPurchase(String param);

    void onPurchaseVerified(String param);

    void triggerAction(String param);
}
