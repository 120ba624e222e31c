/*
 * Runs the reader's main screen: a left drawer holding a side web view, and one container where
 * the main, article, in-app browser or settings web view fragment is shown at a time, while the
 * web pages call in through the WebAppBridge methods to drive navigation, dialogs, downloads and
 * in-app billing. Replies go back to JavaScript by two routes: invokeApi to the main fragment's
 * page and callFunctionWithArgs to the side web view. The navigation methods share
 * currentFragment, previousFragment and editionOpen, which decide what back does. Billing starts
 * when setLoadingWithMessage passes purchase JSON: the store is parsed, billing is set up, the
 * inventory is queried and purchases are verified through the side page, and onPurchaseVerified
 * writes the results into the store and download access.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR3118732.R;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvitro.androidreader.billing.BillingHelper;
import com.zalvitro.androidreader.billing.BillingResponse;
import com.zalvitro.androidreader.billing.EditionList;
import com.zalvitro.androidreader.billing.Purchase;
import com.zalvitro.androidreader.billing.PurchaseInventory;
import com.zalvitro.androidreader.billing.BillingReceiver;
import com.zalvitro.androidreader.billing.PurchaseUtils;
import com.zalvitro.androidreader.billing.PurchaseVerificationResult;
import com.zalvitro.androidreader.billing.exceptions.MessageException;
import com.zalvitro.androidreader.billing.listeners.CompleteListener;
import com.zalvitro.androidreader.billing.listeners.ErrorListener;
import com.zalvitro.androidreader.billing.listeners.InventoryListener;
import com.zalvitro.androidreader.billing.listeners.PurchaseListener;
import com.zalvitro.androidreader.callbacks.RequestSender;
import com.zalvitro.androidreader.callbacks.VerificationCallback;
import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.downloads.DownloadTracker;
import com.zalvitro.androidreader.downloads.ThumbnailsManager;
import com.zalvitro.androidreader.downloads.enums.AccessibilityType;
import com.zalvitro.androidreader.firebase.FirebaseHelper;
import com.zalvitro.androidreader.fragments.BaseWebViewFragment;
import com.zalvitro.androidreader.fragments.BlankMainFragment;
import com.zalvitro.androidreader.fragments.DefaultMainFragment;
import com.zalvitro.androidreader.fragments.InAppBrowserFragment;
import com.zalvitro.androidreader.fragments.SettingsFragment;
import com.zalvitro.androidreader.fragments.SideFragment;
import com.zalvitro.androidreader.helpers.ConfigValues;
import com.zalvitro.androidreader.helpers.DownloadsViewState;
import com.zalvitro.androidreader.helpers.StringValues;
import com.zalvitro.androidreader.helpers.LogUtils;
import com.zalvitro.androidreader.helpers.SessionStore;
import com.zalvitro.androidreader.helpers.StringQuoter;
import com.zalvitro.androidreader.helpers.UrlDecoder;
import com.zalvitro.androidreader.helpers.UriEncoder;
import com.zalvitro.androidreader.helpers.UriUtils;
import com.zalvitro.androidreader.preferences.EditionOpeningPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BaseActivity
        extends AppCompatActivity
        implements WebAppBridge, CompleteListener {
    private static final String TAG = "BaseActivity";
    /**
     * Fragment manager tags for the content fragments; getFragmentTags maps each fragment class to
     * one of them when addFragment adds it.
     */
    private static final String TAG_MAIN =            "mainFragment";
    private static final String TAG_ARTICLE =         "articleFragment";
    private static final String TAG_IN_APP_BROWSER =  "inAppBrowserFragment";
    private static final String TAG_SETTINGS =        "settingsFragment";
    /**
     * Query parameters that fetchUrl strips before storing a URL as currentUrl, so the stored URL
     * keeps only the parameters that identify the page.
     */
    private static final String EDITION_PURCHASE_VIEW_EDITION_ID = "purchaseViewEditionId";
    private static final String EDITION_STATE = "state";
    private static final String PREFERENCE_SIDE_WEB_VIEW_SHOWN_ONCE = "sideWebViewShownOnce";
    public static final Set<String> ignoredQueryParams = new HashSet<>(Arrays.asList(
            EDITION_PURCHASE_VIEW_EDITION_ID,
            EDITION_STATE,
            "accessibility"));

    /**
     * Drives the toolbar, title, category and navigation-button state; it is created in onCreate,
     * so the methods that use it need onCreate to have run first.
     */
    private ToolbarController navigator;

    /**
     * Holds the side web view drawer on the left edge; back handling, showSideWebView,
     * hideSideWebView and setAppLocked all act on its left gravity.
     */
    protected DrawerLayout drawerLayout;

    /**
     * Declared in the layout under base_drawer and looked up in onCreate; callFunctionWithArgs and
     * the dialog button callbacks send their JavaScript through it.
     */
    private SideFragment sideFragment;

    /**
     * Content fragments, each created lazily by its create method and added to base_container. The
     * article and in-app browser fragments are removed and nulled again, while the main and
     * settings fragments stay once made.
     */
    @Nullable protected BlankMainFragment    mainFragment;
    @Nullable protected DefaultMainFragment  articleFragment;
    @Nullable protected InAppBrowserFragment inAppBrowserFragment;
    @Nullable private SettingsFragment settingsFragment;

    /**
     * The fragment now shown in base_container. Only showFragment sets it, and removeFragment
     * clears it when that same fragment is removed.
     */
    @Nullable protected Fragment currentFragment  = null;
    /**
     * The fragment that restorePreviousFragment returns to when the in-app browser closes; null
     * there means the main fragment.
     */
    @Nullable protected Fragment previousFragment = null;

    private Map<Class<? extends Fragment>, String> fragmentTags;

    // Hold the string url so we know if it's a new load event or not
    private String currentUrl = "";


    /**
     * True while an edition is open in the main fragment: openOnlineEdition sets it and fetchUrl
     * clears it. While it holds, back reloads currentUrl instead of leaving,
     * restorePreviousFragment hides the toolbar and forwardToOpenEdition delivers messages.
     */
    protected Boolean editionOpen = false;
    /**
     * Last id given to setLatestEdition, sent again by sendLatestEdition after the catalogue
     * reloads.
     */
    private String latestEditionId;

    /**
     * Set by onBackPressed to the catalogue URL that is reloaded after an edition closes;
     * onUrlLoaded sends the latest edition once that URL loads and then clears it.
     */
    private String pendingLatestEditionUrl;


    /**
     * Error text queued by queueErrorMessage and shown once by showPendingError.
     */
    @Nullable
    private String pendingError = null;

    /*
     * Billing
     */

    // The helper object
    private BillingHelper billingClient;
    // Transaction receiver
    private BillingReceiver purchaseReceiver;

    /**
     * Purchase store parsed from the JSON passed to setLoadingWithMessage. It is null until then,
     * which refreshDownloadAccess, updatePurchaseData and sendEditionList each check.
     */
    private EditionList purchaseStore;

    // Current state
    public PurchaseInventory inventory;
    /**
     * Three states. null means billing is not set up (the initial state, a failed setup or a
     * disposed helper). true means setup succeeded. false means the billing permission is missing
     * or setLoadingWithMessage was called with false. setLoadingWithMessage sets up billing only
     * from null, and queryInventory runs only on true.
     */
    public Boolean billingReady = null;

    /**
     * The login dialog while it exists; its dismiss listener resets it to null, and showLoginBox
     * uses it to allow only one dialog at a time.
     */
    private AlertDialog loginDialog;
    /**
     * Edition-opening dialog; showEditionModal returns early while it is showing. Unlike
     * loginDialog it is not reset on dismiss, so the guard relies on isShowing.
     */
    private AlertDialog editionDialog;

    /*
     * Utilities
     */

    private void resetFragments() {
        // Called last in fetchUrl, so a newly fetched main page drops any article or in-app
        // browser fragment; showArticle and showInAppBrowser recreate them on demand.
        removeArticleFragment();
        removeInAppBrowserFragment();
    }

    private DefaultMainFragment createArticleFragment() {
        // Each create method stores the new fragment in its field before adding it, so the field
        // is set at once even though the commit runs later.
        articleFragment = new DefaultMainFragment();
        addFragment(articleFragment);
        return articleFragment;
    }

    private InAppBrowserFragment createInAppBrowserFragment() {
        inAppBrowserFragment = new InAppBrowserFragment();
        addFragment(inAppBrowserFragment);
        return inAppBrowserFragment;
    }

    private BlankMainFragment createMainFragment() {
        mainFragment = new BlankMainFragment();
        addFragment(mainFragment);
        // Hands the new main fragment to the DownloadsViewState singleton; this happens only here,
        // so any newly created main fragment is registered again.
        DownloadsViewState.INSTANCE.setFragment(mainFragment);
        return mainFragment;
    }

    private SettingsFragment createSettingsFragment() {
        settingsFragment = new SettingsFragment();
        addFragment(settingsFragment);
        return settingsFragment;
    }

    public Map<Class<? extends Fragment>, String> getFragmentTags() {
        // Built on first use and reused afterwards; addFragment reads it to tag each added
        // fragment by its class.
        if (fragmentTags == null) {
            fragmentTags = new HashMap<>(3);
            fragmentTags.put(BlankMainFragment.class, TAG_MAIN);
            fragmentTags.put(DefaultMainFragment.class, TAG_ARTICLE);
            fragmentTags.put(InAppBrowserFragment.class, TAG_IN_APP_BROWSER);
            fragmentTags.put(SettingsFragment.class, TAG_SETTINGS);
        }
        return fragmentTags;
    }

    /**
     * Display an error from a non-purchase related source e.g. received from a WebAppBridge
     * message.
     */
    public void showError(int title, int errorMessage) {
        // Both arguments are string resource ids, resolved here before the alert is built.
        showAlert(getString(title), getString(errorMessage));
    }

    private void showPurchaseError() {
        LogUtils.logVerbose(TAG, "Purchase failed: payload verification failed.");
        // The same string resource serves as both title and message.
        showError(R.string.error_purchase_unsuccessful, R.string.error_purchase_unsuccessful);
    }

    private void showBillingError(BillingResponse response) {
        int code = response.getResponseCode();
        LogUtils.logVerbose(TAG, String.format(Locale.UK, "Purchase failed with error code %d: %s",
                code, response.getMessage()));
        // Response codes 1, 2 and 7 are only logged; any other failure code also shows the generic
        // purchase error dialog.
        if (!(code == 1 || code == 2 || code == 7)) {
            showError(R.string.error_purchase_unsuccessful, R.string.error_purchase_unsuccessful);
        }
    }

    /**
     * Adds the fragment to base_container under the tag for its class. Nothing is shown or hidden
     * here, so the callers follow with showFragment.
     */
    private void addFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        String fragmentName = getFragmentTags().get(fragment.getClass());
        fragTransaction.add(R.id.base_container, fragment, fragmentName);
        // commit() schedules the transaction rather than running it at once.
        fragTransaction.commit();
    }

    private void removeFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Clearing currentFragment keeps a later showFragment from trying to hide a fragment that
        // has been removed.
        if (currentFragment == fragment) {
            currentFragment = null;
        }
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        fragTransaction.remove(fragment);
        fragTransaction.commit();
    }

    /**
     * Switch the fragment view to the given fragment
     */
    private void showFragment(Fragment fragment) {
        // Showing the fragment that is already current does nothing and leaves currentFragment
        // unchanged.
        if (fragment == null || fragment.equals(currentFragment)) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (currentFragment != null) {
            // The old fragment is hidden in its own transaction before the new one is shown; both
            // stay added to the container, so switching back needs no reload.
            FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
            fragTransaction.hide(currentFragment);
            fragTransaction.commit();
        }
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        fragTransaction.show(fragment);
        fragTransaction.commit();
        // currentFragment is updated after both commits are scheduled; onBackPressed and
        // openInAppBrowser test this value.
        currentFragment = fragment;
    }

    @Override
    public void openInAppBrowser(String url) {
        // A link opened inside the browser keeps the view that was showing beneath it.
        if (currentFragment != inAppBrowserFragment) {
            previousFragment = currentFragment;
        }

        if (inAppBrowserFragment != null) {
            navigator.updateNavButtonState();
        }
        // The toolbar switches to its article state before the browser fragment is shown and
        // loaded.
        navigator.showArticleState();
        showInAppBrowser();
        // showInAppBrowser has just created the fragment if it was null, so the field is set by
        // this point.
        inAppBrowserFragment.loadUrl(url);
    }

    protected void restorePreviousFragment() {
        // With no recorded previous fragment, the main fragment is shown. The browser fragment is
        // removed only after another fragment is shown, so removeFragment finds it is no longer
        // current.
        Fragment previous = previousFragment;
        if (previous == null) {
            showMainFragment();
        } else {
            showFragment(previous);
        }
        // An open edition is viewed without the toolbar, so the toolbar is hidden again.
        if (editionOpen) {
            navigator.hideToolbar();
        }
        removeInAppBrowserFragment();
    }

    private void removeArticleFragment() {
        removeFragment(articleFragment);
        // Nulling the field makes showArticle build a fresh fragment next time.
        articleFragment = null;
    }

    private void removeInAppBrowserFragment() {
        // navigator.onAppResumed runs on every call, including calls from resetFragments when no
        // browser fragment exists.
        navigator.onAppResumed();
        removeFragment(inAppBrowserFragment);
        inAppBrowserFragment = null;
    }

    /*
     * Purchase support
     */

    private void sendPurchaseData() {
        // Pushes the purchase store's encoded JSON to the side web view after verification results
        // change the store, and after setLoadingWithMessage reloads it.
        callFunctionWithArgs("AppApi.user.setEditionPurchaseData", purchaseStore.getEncodedJson());
    }

    private void setUpBilling() {
        // Any existing billing client? If so, do nothing
        if (billingClient != null) {
            return;
        }

        // Without the billing permission, billingReady becomes false. That stops queryInventory
        // and keeps setLoadingWithMessage from setting billing up again.
        int checkResult = androidx.core.content.ContextCompat.checkSelfPermission(this, "com.android.vending.BILLING");
        if (checkResult != PackageManager.PERMISSION_GRANTED) {
            billingReady = false;
            return;
        }

        // Store initial state in case we can't query inventory
        inventory = PurchaseInventory.create();

        billingClient = new BillingHelper(this);
        // startSetup reports both success and failure through this onError callback, which is why
        // the success branch sits inside it.
        billingClient.startSetup(new ErrorListener() {
            @Override
            public void onError(BillingResponse response) {
                if (response.isSuccess()) {
                    LogUtils.logVerbose(TAG, "In-app billing set up successfully.");
                    billingReady = true;
                    // Prepare a broadcast receiver
                    purchaseReceiver = new BillingReceiver(BaseActivity.this);
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(purchaseReceiver, filter);

                    LogUtils.logVerbose(TAG, "Set up billing helper. Querying inventory.");
                    // The first inventory query runs right after setup. purchaseStore is already
                    // set, because setLoadingWithMessage parses it before calling setUpBilling.
                    queryInventory();
                } else {
                    LogUtils.logVerbose(TAG, "There was a problem with setting up in-app billing: " + response);
                    // Failure returns billingReady to null, but billingClient stays set, so a
                    // later setUpBilling call returns at its first check.
                    billingReady = null;
                }
            }
        });
    }

    /**
     * Builds one Access entry per edition id in the purchase store and hands the map to
     * AccessManager under the signed-in account's email. An edition that is still purchasable maps
     * to PURCHASABLE with its key flag, and any other maps to PURCHASED. Returns early until
     * setLoadingWithMessage has supplied a store.
     */
    private void refreshDownloadAccess() {
        if (purchaseStore == null) {
            return;
        }
        // The email is read from the stored session data, so the access map belongs to whichever
        // account is signed in now.
        SessionStore s = Reader.getSessionStore();
        String encodedData = s.getSessionData();
        String accountEmail = s.getEmail(encodedData);
        List<Long> editionIds = purchaseStore.getEditionIds();
        HashMap<Long, Access> forEditions = new HashMap<>();
        for (Long editionId : editionIds) {
            boolean key = purchaseStore.hasKey(editionId);
            AccessibilityType accessibilityType = purchaseStore.isPurchasable(editionId) ?
                    AccessibilityType.PURCHASABLE :
                    AccessibilityType.PURCHASED;
            Access access = Access.create(editionId, key, accessibilityType);
            forEditions.put(editionId, access);
        }
        AccessManager.INSTANCE.updateAccess(accountEmail, forEditions);
    }

    private void updatePurchaseData(String purchaseInfoAsString) {
        // A missing store is sent as an empty string rather than skipped, so the main page still
        // receives the purchase info.
        String purchaseStoreStr = purchaseStore != null ? purchaseStore.getEncodedJson() : "";
        invokeApi("AppApi.updatePurchaseData", purchaseStoreStr, purchaseInfoAsString);
    }

    private void launchPurchaseFlow(final String sku) {
        // The payload passed with the flow is derived from the SKU; the finished purchase must
        // pass PurchaseUtils.hasValidPayload before it is kept.
        final String payload = PurchaseUtils.toApiSku(sku);
        try {
            billingClient.launchPurchaseFlow(this,
                sku,
                1,
                new PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(BillingResponse result, Purchase purchase) {
                        // The activity may be destroyed while the purchase flow is open; onDestroy
                        // nulls billingClient, so the result is dropped.
                        if (billingClient == null) {
                            return;
                        }
                        if (result.isFailure()) {
                            showBillingError(result);
                        } else if (!PurchaseUtils.hasValidPayload(purchase)) {
                            showPurchaseError();
                        } else {
                            /*
                             * Add the new purchase to the current inventory and trigger the post-
                             * purchase verification.
                             */
                            BaseActivity.this.inventory.addPurchase(purchase);
                            // The purchase joins the current inventory before verification starts.
                            // The request goes out through the side web view, and
                            // onPurchaseVerified matches the "postPurchase" label when the result
                            // comes back.
                            BaseActivity.this.inventory.verifyPurchase(purchase, "postPurchase", new RequestSender() {
                                @Override
                                public void send(String functionName, String... args) {
                                    callFunctionWithArgs(functionName, args);
                                }
                            });
                        }

                    }
                },
                payload);
        } catch (MessageException e) {
            // The exception is only logged and no flow starts, so the user sees no dialog.
            LogUtils.logVerbose(TAG, "Could not launch purchase flow: " + e);
        }
    }

    /*
     * Display issues
     */

    private void showAlert(String title, String errorMessage) {
        // The builder is set up on the calling thread, but the dialog is created and shown inside
        // runOnUiThread, so this also works when called from a thread other than the UI thread.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(errorMessage);
        // The OK listener is empty, because AlertDialog dismisses itself when its button is
        // clicked.
        builder.setPositiveButton(R.string.error_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog errorDialog = builder.create();
                errorDialog.show();
            }
        });
    }
    /*
     * Handle lifecycle events
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingClient == null) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            // Not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back is resolved in a fixed order: close the drawer, leave the in-app browser, close an open
     * edition, close an article, leave settings, release a locked title, and only then the default
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        // If the navigation drawer is open, close it.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            // If a link has been launched then we need to go back to the article
            if (currentFragment != null && currentFragment.equals(inAppBrowserFragment)) {
                restorePreviousFragment();
                // If a downloaded issue is open we need to return to the catalogue
            } else if (editionOpen) {
                // The catalogue URL is remembered so onUrlLoaded can send the latest edition once
                // the reload finishes; fetchUrl also clears editionOpen.
                pendingLatestEditionUrl = currentUrl;
                callFunctionWithArgs("AppApi.viewState.closedEdition");
                // fetchUrl rebuilds the main page from currentUrl, which has the ignored query
                // parameters stripped.
                this.fetchUrl(currentUrl);
            // If a downloaded article is open we need to return to the issue
            } else if (currentFragment != null && currentFragment.equals(articleFragment)) {
                // The main fragment is shown before the article fragment is removed, so the
                // removal no longer touches currentFragment.
                showMainFragment();
                navigator.restoreState();
                callFunctionWithArgs("AppApi.viewState.closedEdition");
                removeArticleFragment();
            } else if (currentFragment != null && currentFragment.equals(settingsFragment)){
                showMainFragment();
                navigator.restoreState();
            } else {
                // A locked title is released through onPurchaseClosed instead of leaving the
                // activity.
                if (navigator.titleLocked) {
                    navigator.onPurchaseClosed();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        drawerLayout = findViewById(R.id.drawer_layout);

        navigator = new ToolbarController(this);
        navigator.initViews();

        // The main fragment is added and shown early, so invokeApi has a target.
        showMainFragment();

        // The side fragment comes from the layout, not from addFragment, and must be looked up
        // before handleIntent calls into it.
        sideFragment = (SideFragment) getSupportFragmentManager().findFragmentById(R.id.base_drawer);

        // show side web view on first launch
        if (!Reader.getAppPreferences().getBoolean(PREFERENCE_SIDE_WEB_VIEW_SHOWN_ONCE, false)) {
            showSideWebView();
            Reader.getAppPreferences().putBoolean(PREFERENCE_SIDE_WEB_VIEW_SHOWN_ONCE, true);
        }

        // The download, thumbnail and access singletons receive this activity here;
        // DownloadTracker and AccessManager are started in onStart and stopped in onStop.
        DownloadTracker.INSTANCE.attach(this);
        ThumbnailsManager.INSTANCE.setActivity(this);
        AccessManager.INSTANCE.attach(this);

        // Status bar colouring needs API 21; on older versions the window flags stay unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        setTheme(R.style.AppTheme);

        final Context appContext = getApplicationContext();
        // Notification setup runs on a background AsyncTask executor with the application context,
        // which keeps it off the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                FirebaseHelper.initNotifications(appContext);
            }
        });

        // The launching intent is handled last, once sideFragment has been set.
        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        LogUtils.logVerbose(TAG, "Destroying activity...");
        super.onDestroy();

        // Remove broadcast receiver
        try {
            if (purchaseReceiver != null) {
                unregisterReceiver(purchaseReceiver);
            }
        } catch (Exception e) {
            LogUtils.logVerbose(TAG, "Failed to unregister billingBroadcastReceiver - it was probably already unregistered");
        }

        LogUtils.logVerbose(TAG, "Destroying billing helper.");
        if (billingClient != null) {
            // The helper is disposed and billingReady is returned to null, so a later
            // setLoadingWithMessage(true, ...) can set billing up again.
            billingClient.disposeWhenSafe();
            billingClient = null;
            billingReady = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that launched the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start refreshes download state at once, and onStop stops both singletons again, so
        // they run only while the activity is started.
        DownloadTracker.INSTANCE.start();
        DownloadTracker.INSTANCE.refresh();
        AccessManager.INSTANCE.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DownloadTracker.INSTANCE.stop();
        AccessManager.INSTANCE.stop();
    }

    // Opens the edition list for an edition id passed in the intent extras
    private void handleIntent(Intent intent) {
        // Only an intent carrying an editionId extra does anything, and that extra must be a
        // String or the cast fails. The id becomes the goToEditionListWithEdition query parameter
        // of the bundled wrapper page that the side web view loads; an extra of 42, for example,
        // gives index.html?goToEditionListWithEdition=42.
        if (intent.getExtras() != null && intent.getExtras().containsKey("editionId")) {
            String editionId = (String) intent.getExtras().get("editionId");
            Uri uri = Uri.parse("file:///android_asset/content/wrapper/index.html").buildUpon()
                    .appendQueryParameter("goToEditionListWithEdition", editionId).build();
            sideFragment.loadUrl(uri.toString());
        }
    }

    /*
     * WebView handlers (delegate to the fragment)
     */

    public void showArticle() {
        // Creates the article fragment on first use, shows it and hides the toolbar for it.
        if (articleFragment == null) {
            createArticleFragment();
        }
        showFragment(articleFragment);
        navigator.hideToolbar();
    }

    public void showInAppBrowser() {
        if (inAppBrowserFragment == null) {
            createInAppBrowserFragment();
        }
        showFragment(inAppBrowserFragment);
    }

    @Override
    public void selectCategory(String categoryCode) {
        navigator.selectCategory(categoryCode);
    }

    @Override
    public void showSettings() {
        // Settings open with the toolbar in its home state and the app title showing;
        // onBackPressed returns from them to the main fragment.
        if (settingsFragment == null) {
            createSettingsFragment();
        }
        showFragment(settingsFragment);
        navigator.showHomeState();
        navigator.showAppTitle();
    }

    /*
     * Sends the edition entries and the purchase store to the JS side, URL-encoded and split
     * into numbered chunks.
     */
    @Override
    public void sendEditionList(String editionEntriesJson) {
        // Without a purchase store, an encoded empty JSON object is sent.
        String encodedPurchaseStore = purchaseStore == null ? UriEncoder.encode("{}") : purchaseStore.getEncodedJson();


        String encodedEditionEntries = UriEncoder.encode(editionEntriesJson);
        // The store's JSON, already encoded by getEncodedJson, is URL-encoded once more here,
        // while the entries are encoded only once.
        String encodedPurchaseStoreJson = UriEncoder.encode(encodedPurchaseStore);
        List<String> editionEntryChunks = splitIntoChunks(encodedEditionEntries);
        List<String> purchaseStoreChunks = splitIntoChunks(encodedPurchaseStoreJson);

        // One timestamp token marks every chunk of this call, and each AppApi.editionList call
        // also gets the chunk index and the total count. For example, 3 entry chunks and 1 store
        // chunk give chunkCount 3, and calls 1 and 2 carry an empty quoted string for the store.
        long token = new Date().getTime();
        int chunkCount = Math.max(editionEntryChunks.size(), purchaseStoreChunks.size());
        for (int i = 0; i < chunkCount; i++) {
            // Each chunk is wrapped in double quotes so it reaches JavaScript as a string literal.
            String editionEntryChunk = String.format("\"%s\"", i < editionEntryChunks.size() ? editionEntryChunks.get(i) : "");
            String purchaseStoreChunk = String.format("\"%s\"", i < purchaseStoreChunks.size() ? purchaseStoreChunks.get(i) : "");
            invokeApi("AppApi.editionList", editionEntryChunk, purchaseStoreChunk, String.valueOf(token), String.valueOf(i), String.valueOf(chunkCount));
        }
    }

    /**
     * Splits a URL-encoded string into pieces of at most 900000 characters without cutting a %XX
     * escape in two. An empty string gives an empty list.
     */
    private List<String> splitIntoChunks(String bigString) {
        int maxChunkSize = 900000;
        int start = 0;
        int end = 0;

        List<String> chunkList = new ArrayList<>();
        while (start < bigString.length()) {
            end = Math.min(start + maxChunkSize, bigString.length());

            String chunk = bigString.substring(start, end);

            // Once we've got a chunk, we need to test for the presence of an url encoded character
            // around the margin. IT'll look something like: ...%2F%25
            int perCentIndex = chunk.indexOf("%", chunk.length() - 2);
            // A % in the last two characters of a piece that is not the final one marks a split
            // escape, so the piece is cut before the % and the next piece starts on it. With a
            // size of 4, "ab%2Fcd" gives "ab", then "%2Fc" (no % in its last two characters), then
            // "d".
            if (perCentIndex >= 0 && chunk.length() + start < bigString.length()) {
                chunk = bigString.substring(start, start + perCentIndex);
                start = start + perCentIndex;
            } else {
                // A % three or more places from the end starts an escape that fits whole, so the
                // full piece is kept.
                start = end;
            }
            chunkList.add(chunk);
        }
        return chunkList;
    }

    @Override
    public void queueErrorMessage(String message) {
        // Only the latest message is kept; a second call before showPendingError replaces the
        // first.
        pendingError = message;

    }

    @Override
    public void showSideWebView() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void setAppLocked(boolean locked) {
        // Locking hides the toolbar and keeps the drawer closed even against swipes; unlocking
        // reverses both.
        if (locked) {
            navigator.hideToolbar();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            navigator.showToolbar();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void persistEditions(String owner, boolean resetThumbs, String editionsJson) {
        // The edition list is stored in AccessManager first, then access is rebuilt from the
        // purchase store; that rebuild returns early while no store has been loaded.
        AccessManager.INSTANCE.storeEditionList(owner, editionsJson, resetThumbs);
        refreshDownloadAccess();
    }

    @Override
    public void showMainFragment() {
        if (mainFragment == null) {
            createMainFragment();
        }
        showFragment(mainFragment);
    }

    /**
     * Send the stored user credentials to the in-app pages when that is enabled
     */
    @Override
    public void sendUserCredentials() {
        // Does nothing unless the sendUserCredentialsToInAppPages config flag is on, and sends
        // only when session data exists. Email and password are each quoted as JavaScript string
        // arguments for the main page.
        if (!ConfigValues.getBoolean("sendUserCredentialsToInAppPages")) {
            return;
        }
        SessionStore sessionStore = Reader.getSessionStore();
        String sessionData = sessionStore.getSessionData();
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(sessionData)) {
            invokeApi(
                    "onUserCredentialsAvailable",
                    StringQuoter.quote(sessionStore.getEmail(sessionData)),
                    StringQuoter.quote(sessionStore.getPassword(sessionData)));
        }
    }

    @Override
    public void resetPassword(String encodedEmail) {
        // The email arrives URL-encoded from the page and is decoded before quoting.
        String emailAddress = UrlDecoder.decode(encodedEmail);
        callFunctionWithArgs("AppApi.session.resetPassword", StringQuoter.quote(emailAddress));
    }

    @Override
    public void reloadMain(String url) {
        this.showMainFragment();
        // currentUrl takes the URL that loadUrlWithParams returns, not the argument.
        this.currentUrl = this.mainFragment.loadUrlWithParams(url);
    }

    @Override
    public void hideSideWebView() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void closeLoginBox() {
        Dialog dialog = loginDialog;
        if (dialog != null && dialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    @Override
    public void forwardToSideWebView(String message) {
        // The message is quoted so it reaches the side page's handler as one string argument.
        String quotedString = StringQuoter.quote(message);
        sideFragment.callJavascript("AppApi.handleMessage", quotedString);
    }

    @Override
    public void forwardToOpenEdition(String message) {
        // Messages are dropped unless an edition is open in the main fragment.
        if (!editionOpen) {
            return;
        }
        String quotedString = StringQuoter.quote(message);
        mainFragment.callJavascript("wrapperAction.handleMessage", quotedString);
    }

    @Override
    public void onUrlLoaded(String url) {
        String pending = pendingLatestEditionUrl;
        // Fires once: the first load of the pending URL sends the latest edition, and then the
        // pending value is cleared.
        if (pending != null && url.equals(pending)) {
            sendLatestEdition();
            pendingLatestEditionUrl = null;
        }
    }

    @Override
    public void setLatestEdition(String editionId) {
        latestEditionId = editionId;
        sendLatestEdition();
    }

    public void sendLatestEdition() {
        // Goes to the main fragment's page, not the side view; the id is passed as given, without
        // quoting.
        invokeApi("setLatestEdition", latestEditionId);
    }

    @Override
    public void updateCategories(String categoriesJson) {
        navigator.updateCategories(categoriesJson);
    }

    @Override
    public void updateToolbarState(long editionId, String title) {
        // Only the title is used; editionId plays no part.
        navigator.showTitle(title);
    }

    @Override
    public void openOnlineEdition(String url) {
        this.showMainFragment();
        // Marks an edition open and hides the toolbar before loading, so back then closes the
        // edition.
        editionOpen = true;
        navigator.hideToolbar();
        mainFragment.loadUrl(url);
    }

    @Override
    public void fetchUrl(String url) {
        // Fetch URL
        BaseWebViewFragment main = this.mainFragment;
        // The main web view is blanked first, so the previous page is not left visible while the
        // new URL loads.
        if (main != null) {
            main.loadUrl("about:blank");
        }
        this.showMainFragment();

        // Store a cleaned url as the current one so we know when it's a new load event.
        this.currentUrl = UriUtils.removeQueryParams(url, ignoredQueryParams);

        // New page is being loaded so set the state perceived by the JS
        this.editionOpen = false;


        // The URL loads with all its query parameters; only the stored currentUrl is stripped.
        this.mainFragment.loadUrl(url);

        // Toolbar state follows the URL. Edition list pages without downloadsOnly show the
        // editions page. Downloads pages show the default category only when the combined view is
        // on and this is not a preview. Any other page gets the title key of the first configured
        // page the URL contains, checked in the order help, home, login, start.
        if (url.contains("editionList")) {
            if (!url.contains("downloadsOnly")) {
                navigator.showEditionsPage();
            } else {
                if (ConfigValues.getBoolean("enableCombinedDownloadsView")
                        && !ConfigValues.getBoolean("isPreview")) {
                    navigator.showDefaultCategory(url);
                } else {
                    // Combined view is not enabled
                    navigator.showHomeState();
                    navigator.showTitleKey("downloads-page");
                }
            }

        } else {
            navigator.showHomeState();
            if (url.contains(ConfigValues.getString("help-page"))) {
                navigator.showTitleKey("help-page");
            } else if (url.contains(ConfigValues.getString("home-page"))) {
                navigator.showTitleKey("home-page");
            } else if (url.contains(ConfigValues.getString("login-page"))) {
                navigator.showTitleKey("login-page");
            } else if (url.contains(ConfigValues.getString("start-page"))) {
                navigator.showTitleKey("start-page");
            } else {
                navigator.showAppTitle();
            }
        }
        // Article and browser fragments are dropped after the main page has started loading.
        resetFragments();

    }

    /*
     * e.g. Mobile specific functions
     */

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Runs only when billing setup succeeded and a helper exists; otherwise it logs and returns.
     * On failure the async result replaces the inventory with an empty one. On success it takes
     * the loaded inventory, updates store prices from its SKU details and starts purchase
     * verification through the side web view.
     */
    public void queryInventory() {
        // billingReady is a Boolean that may be null, so it is checked for null before unboxing.
        if (billingReady != null && billingReady && billingClient != null) {
            try {
                billingClient.queryInventoryAsync(true,
                        purchaseStore.getSkus(),
                        new InventoryListener() {
                            @Override
                            public void onInventoryLoaded(BillingResponse response,
                                                          PurchaseInventory inventory) {
                                if (response.isFailure()) {
                                    LogUtils.logVerbose(TAG,
                                            "Failed to query inventory: " + response.toString());
                                    BaseActivity.this.inventory = PurchaseInventory.create();
                                } else {
                                    BaseActivity.this.inventory = inventory;
                                    BaseActivity.this.purchaseStore.updatePrices(BaseActivity.this.inventory.getSkuDetails());
                                    BaseActivity.this.inventory.verifyPurchases(new RequestSender() {
                                        @Override
                                        public void send(String functionName, String... args) {
                                            callFunctionWithArgs(functionName, args);
                                        }
                                    });
                                }
                            }
                        });
            } catch (MessageException e) {
                LogUtils.logVerbose(TAG,
                        "Error querying inventory. Another async operation in progress: " + e);
            }
            return;
        }
        LogUtils.logVerbose(TAG, "Did not query inventory: Billing not set up");
    }

    /*
     * Public interface
     */

    @Override
    public void invokeApi(String signature, String ... params) {
        // invokeApi targets the main fragment's page, while callFunctionWithArgs targets the side
        // web view; the two routes reach different pages.
        mainFragment.callJavascript(signature, params);
    }

    @Override
    public void callFunctionWithArgs(final String function, final String... args) {
        sideFragment.callJavascript(function, args);
    }

    @Override
    public void onComplete() {
        // Queries the inventory again each time onComplete is called.
        LogUtils.logVerbose(TAG, "Broadcast notification received - querying inventory.");
        queryInventory();
    }

    @Override
    public void launchPurchase(String editionId) {
        // editionId must be a decimal long, or NumberFormatException is thrown; it is turned into
        // an edition SKU before the flow starts.
        launchPurchaseFlow(PurchaseUtils.toEditionSku(Long.valueOf(Long.parseLong(editionId))));
    }

    @Override
    public void onPurchaseVerified(String encodedJson) {
        // Applies a verification result sent from the page. A request that failed to send calls
        // inventory.markAllFailed, shows an alert and stops. A server rejection marks only this
        // edition's SKU as FAILED but carries on, so the URLs and keys in the result are still
        // stored.
        PurchaseVerificationResult result = PurchaseVerificationResult.createFromEncodedJson(encodedJson);
        long editionId = result.getEditionId();
        if (!result.verificationSucceeded()) {
            if (result.requestFailedToSend()) {
                inventory.markAllFailed();
                LogUtils.logError(TAG,
                        "Purchase verification request failed to send to server. Error status: "
                        + result.getErrorStatus() + "; Error thrown: " + result.getErrorThrown());
                showAlert(StringValues.getString("msg.error"), result.getMessageForErrorStatus());
                return;
            }
            inventory.setVerificationState(PurchaseUtils.toEditionSku(Long.valueOf(editionId)), Purchase.VerificationState.FAILED);
            LogUtils.logVerbose(TAG,
                    "Purchase verification failed on server for edition " + editionId + " with code "
                    + result.getErrorCode());
        }
        // The access key is stored only when present; the URL, wrapper zip URL, article view URL
        // and decryption key are always stored.
        if (result.hasAccessKey()) {
            purchaseStore.setKey(Long.valueOf(editionId), result.getAccessKey());
        }
        purchaseStore.setUrl(editionId, result.getUrl());
        purchaseStore.setWrapperZipUrl(editionId, result.getWrapperZipUrl());
        purchaseStore.setArticleViewUrl(Long.valueOf(editionId), result.getArticleViewUrl());
        purchaseStore.setContentDecryptionKey(Long.valueOf(editionId), result.getContentDecryptionKey());
        String sku = PurchaseUtils.toEditionSku(Long.valueOf(editionId));
        String purchaseVerificationType = result.getPurchaseVerificationType();
        // "postPurchase" results update the store's owned items from the verified purchases at
        // once and notify both pages. "postInventoryQuery" results record the state, and the
        // price, owned-item, access and send steps wait for the setVerificationStateAndNotify
        // callback. Any other type changes nothing beyond the stored fields.
        if (purchaseVerificationType.equals("postPurchase")) {
            inventory.setVerificationState(sku, result.verificationSucceeded() ? Purchase.VerificationState.VERIFIED
                    : Purchase.VerificationState.FAILED);
            purchaseStore.updateOwnedItems(inventory.getVerifiedPurchases());
            sendPurchaseData();
            // updatePurchaseData goes to the main page, while sendPurchaseData goes to the side
            // view.
            updatePurchaseData(String.valueOf(result.getEditionId()));
        } else if (purchaseVerificationType.equals("postInventoryQuery")) {
            Purchase.VerificationState state = result.verificationSucceeded() ? Purchase.VerificationState.VERIFIED
                    : Purchase.VerificationState.FAILED;
            inventory.setVerificationStateAndNotify(sku, state, new VerificationCallback() {
                @Override
                public void onVerificationsCompleted() {
                    BaseActivity.this.purchaseStore.updatePrices(BaseActivity.this.inventory.getSkuDetails());
                    BaseActivity.this.purchaseStore.updateOwnedItems(BaseActivity.this.inventory.getVerifiedPurchases());
                    BaseActivity.this.refreshDownloadAccess();
                    BaseActivity.this.sendPurchaseData();
                }
            });
        }
    }

    @Override
    public void goToLatestEdition(Long editionId, String accessibility, String downloadDate) {
        // The edition id is passed as a bare number, and the date and accessibility as quoted
        // strings.
        callFunctionWithArgs("AppApi.magicLinks.goLatestEdition", editionId.toString(),
                StringQuoter.quote(downloadDate), StringQuoter.quote(accessibility));
    }

    @Override
    public void showPendingError() {
        // Shown once: the queued text is cleared after it is sent, and a null or empty queue sends
        // nothing.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(pendingError)) {
            callFunctionWithArgs("AppApi.session.displayErrorMessage", StringQuoter.quote(pendingError));
            pendingError = null;
        }
    }

    @Override
    public void refreshNavButtons() {
        BaseWebViewFragment browser = this.inAppBrowserFragment;
        // The nav buttons are refreshed only when the browser fragment exists and its web view has
        // been created.
        if (browser != null && !browser.isWebViewNull()) {
            navigator.updateNavButtonState();
        }
    }

    /**
     * Start an activity for the given intent
     *
     * @param intent Intent to start
     * @param errorMessageId ID of the message shown when no activity can handle the intent
     */
    @Override
    public boolean launchIntent(Intent intent, int errorMessageId) {
        // Returns false and shows a short toast when no activity can handle the intent.
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, errorMessageId, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void startIntents(List<Intent> intents, int errorMessageId) {
        // All intents go to startActivities together. If the call throws ActivityNotFoundException
        // a toast is shown, and unlike launchIntent nothing reports the outcome.
        Intent[] intentArray = intents.toArray(new Intent[intents.size()]);
        try {
            startActivities(intentArray);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, errorMessageId, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void submitCredentials(final String email, final String password) {
        // Both values arrive URL-encoded; each is decoded and then quoted for the side view's
        // login call.
        String unquotedEmail = UrlDecoder.decode(email);
        String quotedEmail = StringQuoter.quote(unquotedEmail);

        String unquotedPassword = UrlDecoder.decode(password);
        String quotedPassword = StringQuoter.quote(unquotedPassword);

        callFunctionWithArgs("AppApi.session.login", quotedEmail, quotedPassword);
    }

    @Override
    public void openPdf(String url) {
        // The PDF URL is encoded into the file parameter of the bundled viewer page, which opens
        // in the in-app browser so back returns to the view beneath.
        String encoded = UriEncoder.encode(url);
        String viewerUrl = "file:///android_asset/content/pdfjs/web/viewer.html?file=" + encoded;
        openInAppBrowser(viewerUrl);
    }

    @Override
    public void showEditionModal(final String[] labels) {
        // Only one edition dialog may show at a time.
        Dialog dialog = editionDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        final EditionOpeningPreference preference = Reader.getAppPreferences().getEditionOpeningPreference();
        // A remembered choice answers at once without a dialog; download is checked before
        // open-live.
        if (preference.isDownloadSelected()) {
            sideFragment.callJavascript("AppApi.openEditionModal.download");
            return;
        }
        if (preference.isOpenLiveSelected()) {
            sideFragment.callJavascript("AppApi.openEditionModal.openLive");
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(labels[0]);
        builder.setMessage(labels[1]);
        View view = View.inflate(this, R.layout.checkbox, null);
        final CheckBox rememberChoice = view.findViewById(R.id.checkbox);
        rememberChoice.setText(labels[2]);
        builder.setView(view);
        builder.setNegativeButton(labels[3], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sideFragment.callJavascript("AppApi.openEditionModal.openLive");
                // The choice is remembered only when the checkbox is ticked; cancel never stores
                // one.
                if (rememberChoice.isChecked()) {
                    preference.selectOpenLive();
                }
            }
        });
        builder.setPositiveButton(labels[4], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sideFragment.callJavascript("AppApi.openEditionModal.download");
                if (rememberChoice.isChecked()) {
                    preference.selectDownload();
                }
            }
        });
        builder.setNeutralButton(labels[5], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sideFragment.callJavascript("AppApi.openEditionModal.cancel");
            }
        });
        // The dialog is created on the UI thread, so editionDialog is set only when this runnable
        // runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editionDialog = builder.create();
                editionDialog.show();
            }
        });
    }

    /**
     * Expects five labels: title, account hint, password hint, send-password button text and
     * submit button text.
     */
    @Override
    public void showLoginBox(String[] labels) {
        // Only allow one dialog to appear at any time
        if (loginDialog != null && loginDialog.isShowing()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final String alertMessage = labels[0];
        final String accountLabel = labels[1];
        final String passwordLabel = labels[2];
        final String sendPasswordOption = labels[3];
        final String submitLabel = labels[4];

        builder.setTitle(alertMessage);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_login, null);
        builder.setView(dialogView);
        final EditText usernameInput = dialogView.findViewById(R.id.usernameField);
        final EditText passwordInput = dialogView.findViewById(R.id.passwordField);
        usernameInput.setHint(accountLabel);
        passwordInput.setHint(passwordLabel);

        // The buttons need listeners here to exist at all. The real handlers are set on the Button
        // views after show, because a click through these listeners dismisses the dialog, while a
        // View.OnClickListener on the button leaves it open so a login error can appear in its
        // status line.
        builder.setNeutralButton(sendPasswordOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(submitLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Resetting loginDialog on dismiss lets the next showLoginBox call build a new dialog and
        // makes closeLoginBox a no-op.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loginDialog = null;
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginDialog = builder.create();
                loginDialog.show();
                // getButton returns the buttons only after show, which is why the handlers are
                // attached here.
                Button passwordSend = loginDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                passwordSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A reset is requested for the typed account name, quoted, and the dialog
                        // stays open.
                        String unquotedUsername = usernameInput.getText().toString();
                        String quotedUsername = StringQuoter.quote(unquotedUsername);
                        callFunctionWithArgs("AppApi.session.resetPassword", quotedUsername);
                    }
                });
                Button ok = loginDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Quote exactly as the JS implementation expects
                        String unquotedUsername = usernameInput.getText().toString();
                        String quotedUsername = StringQuoter.quote(unquotedUsername);

                        String unquotedPassword = passwordInput.getText().toString();
                        String quotedPassword = StringQuoter.quote(unquotedPassword);

                        callFunctionWithArgs("AppApi.session.login", quotedUsername, quotedPassword);
                    }
                });
            }
        });
    }

    @Override
    public void showModal(final String[] params) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(params[0]);
        builder.setMessage(params[1]);

        // At least one button label must follow title and message, since the last element is read
        // unconditionally.
        final String[] buttons = Arrays.copyOfRange(params, 2, params.length);
        builder.setPositiveButton(buttons[buttons.length - 1], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sideFragment.callJavascript("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length - 1));
            }
        });

        if(buttons.length >= 2) {
            builder.setNegativeButton(buttons[buttons.length - 2], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sideFragment.callJavascript("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length - 2));
                }
            });
        }
        if (buttons.length == 3) {
            builder.setNeutralButton(buttons[buttons.length - 3], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sideFragment.callJavascript("AppApi.modal.callActionWithIndex", Integer.toString(buttons.length - 3));
                }
            });
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = builder.create();
                dialog.show();
            }
        });

    }
    @Override
    public void openInArticleFragment(String url) {
        // The article web view is blanked first, so the old article does not show while the new
        // URL loads.
        BaseWebViewFragment article = articleFragment;
        if (article != null) {
            article.loadUrl("about:blank");
        }
        this.showArticle();
        navigator.hideToolbar();
        // showArticle has created the fragment if it was missing, so the field is set here.
        articleFragment.loadUrl(url);

    }
    @Override
    public void showLoginBoxMessage(final String message, final boolean isError) {
        // Change the text of the status field
        if (ConfigValues.getBoolean("useStaticLoginPage")) {
            invokeApi("onLoginIssue", StringQuoter.quote(message), isError ? "\"error\"" : "\"info\"");
        } else {

            if (loginDialog != null && loginDialog.isShowing()) {
                TextView loginStatusView = loginDialog.findViewById(R.id.loginStatus);

                loginStatusView.setVisibility(View.VISIBLE);
                loginStatusView.setText(message);
            }
        }
    }

    @Override
    public void setLoadingWithMessage(boolean flag, final String jsonFormattedPurchaseData) {
        if (!flag) {
            billingReady = false;
            return;
        }
        if (billingReady == null) {
            purchaseStore = EditionList.parse(jsonFormattedPurchaseData);
            setUpBilling();
        } else if (billingReady){
            if (purchaseStore == null) {
                return;
            }
            purchaseStore.load(jsonFormattedPurchaseData);
            sendPurchaseData();
        }
    }
}
