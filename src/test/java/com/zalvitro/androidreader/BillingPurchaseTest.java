/*
 * Drives the app's in-app billing through the web app's commands against a test store that the
 * billing bind intent resolves to. Commands go in as URLs through the main web view's client, and
 * the app's calls to the web app are read back from the last URL each web view loaded, after
 * idling the main looper; Await covers answers that arrive from other threads. Each test starts
 * billing with an editions list, waits for the first receipt verification request, then plays the
 * web app's verification answers and the store's purchase screen.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.webkit.WebView;
import android.widget.TextView;

import air.com.yudu.ReaderAIR3118732.R;

import com.android.vending.billing.StandInBillingStore;
import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.helpers.StringValues;
import com.zalvitro.androidreader.helpers.UriEncoder;
import com.zalvitro.androidreader.helpers.UrlDecoder;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingPurchaseTest {
    /**
     * Fragments of purchase data sent to the web app, without the opening brace and any fields
     * before editionId, so contains matches them; the key comes from the verification answer and
     * the price from the store's item.
     */
    private static final String OWNED_8 = "\"editionId\":8,\"key\":\"k8\",\"name\":\"E8\",\"owned\":true}";
    private static final String UNOWNED_7 = "\"editionId\":7,\"name\":\"E7\",\"owned\":false,\"price\":\"2.99 EUR\"}";

    private static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending");
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInBillingStore store = new StandInBillingStore(app);
    private ActivityController<BaseActivity> controller;
    private WebView main;
    private WebView side;

    /**
     * The bind intent is resolved to the store's component and the billing permission granted
     * before the activity is built, so the app can bind at once.
     */
    @Before
    public void bindStandInStore() {
        shadowOf(app).grantPermissions("com.android.vending.BILLING");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "StandInBillingStore";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(BIND, info);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "StandInBillingStore"), store);
        store.addItem("edition7", "2.99 EUR");
        // Seeded before the activity exists so the first inventory query finds one item for sale
        // and one owned purchase.
        store.addOwnedPurchase("edition8", "vendor_edition8");
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        main = controller.get().findViewById(R.id.main_web_view);
        side = controller.get().findViewById(R.id.side_web_view);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buysAnEditionFromTheWebAppCommands() {
        startBilling("[{\"editionId\":7,\"name\":\"E7\"},{\"editionId\":8,\"name\":\"E8\"}]");
        // The verification request carries the owned purchase's value and ends with the
        // postInventoryQuery type.
        assertTrue(side().contains("vendor_edition8") && side().endsWith(",\"postInventoryQuery\");}"));
        verified(8, "true", "postInventoryQuery");
        assertTrue(side().contains("AppApi.user.setEditionPurchaseData(") && side().contains(OWNED_8));
        assertTrue(side().contains(UNOWNED_7));
        assertEquals("purchased", AccessManager.INSTANCE.getAccess("", 8).getAccessibilityString());

        store.completeNextPurchaseOf("edition7");
        buy("edition7");
        assertTrue(side().contains("vendor_edition7") && side().endsWith(",\"postPurchase\");}"));
        verified(7, "true", "postPurchase");
        assertTrue(side().contains("{\"access\":false,\"editionId\":7,\"key\":\"k7\",\"name\":\"E7\",\"owned\":true"));
        String mainUrl = UrlDecoder.decode(shadowOf(main).getLastLoadedUrl());
        // The main web view is told that edition 7 was bought, the id being the last argument.
        assertTrue(mainUrl.contains("AppApi.updatePurchaseData(") && mainUrl.endsWith(",7);}"));

        // A purchases-updated broadcast starts a new inventory query, answered on another thread,
        // hence the wait.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Await.until(5000, () -> side().contains("verifyPurchaseReceipt"));
        verified(7, "true", "postInventoryQuery");
        verified(8, "true", "postInventoryQuery");
        command("purchaseVerificationDone:" + UriEncoder.encode("{\"editionId\":7,\"success\":true,\"url\":\"https://e/7.zip\","
                + "\"purchaseVerificationType\":\"postInventoryQuery\"}"));
        command("setBillingData:true:" + UriEncoder.encode("[{\"editionId\":7,\"name\":\"E7\"}]"));
        assertTrue(side().contains("setEditionPurchaseData") && side().contains("\"url\":\"https://e/7.zip\""));
        // With billing turned off, a later broadcast sends no new verification request, so the
        // last call stays setEditionPurchaseData.
        command("setBillingData:false:");
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        ShadowLooper.idleMainLooper();
        assertTrue(side().contains("setEditionPurchaseData"));

        controller.destroy();
        // Destroying the activity unbinds the billing connection once.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void unpaidWrongPayloadAndBusyPurchasesAreRefused() {
        startBilling("[{\"editionId\":7,\"name\":\"E7\"}]");
        // Nothing was queued to complete in the store, so the unpaid purchase shows no dialog.
        buy("edition7");
        assertNull(ShadowDialog.getLatestDialog());

        command("tryPurchaseEdition:7");
        IntentSenderRequest first = shadowOf(controller.get()).getLastIntentSenderRequest();
        command("tryPurchaseEdition:7");
        // A second buy while the first is pending starts no new purchase screen.
        assertSame(first, shadowOf(controller.get()).getLastIntentSenderRequest());

        // The purchase completes with the value of edition 8, so it is refused with the
        // unsuccessful-purchase dialog and never verified.
        store.completeNextPurchaseOf("edition7", "vendor_edition8");
        finishBuy("edition7");
        assertEquals(controller.get().getString(R.string.error_purchase_unsuccessful), dialogMessage());
        assertFalse(side().contains("postPurchase"));
    }

    @Test
    public void failedVerificationsMarkPurchasesFailed() {
        startBilling("[{\"editionId\":7,\"name\":\"E7\"},{\"editionId\":8,\"name\":\"E8\"}]");
        // A failed verification turns the owned edition 8 into owned false.
        verified(8, "false", "postInventoryQuery");
        assertTrue(side().contains("\"name\":\"E8\",\"owned\":false}"));

        store.completeNextPurchaseOf("edition7");
        buy("edition7");
        verified(7, "false", "postPurchase");
        assertTrue(side().contains("\"key\":\"k7\",\"name\":\"E7\",\"owned\":false"));

        // A verification request that failed with status 503 shows the message under the
        // internal-server-error key.
        command("purchaseVerificationDone:" + UriEncoder.encode(
                "{\"editionId\":7,\"requestFailed\":true,\"errorStatus\":503,\"purchaseVerificationType\":\"postPurchase\"}"));
        assertEquals(StringValues.getString("purchasing.errors.verificationFailed.internalServerError"), dialogMessage());
    }

    @Test
    public void asksSkuDetailsInChunksOfTwenty() {
        // Ids 1 to 45 split into detail requests of 20, 20 and 5.
        StringBuilder editions = new StringBuilder("[{\"editionId\":1}");
        for (int id = 2; id <= 45; id++) {
            editions.append(",{\"editionId\":").append(id).append('}');
        }
        startBilling(editions.append(']').toString());
        assertEquals(3, store.getSkuDetailsRequests().size());
        assertEquals(20, store.getSkuDetailsRequests().get(1).getStringArrayList("ITEM_ID_LIST").size());
        assertEquals(5, store.getSkuDetailsRequests().get(2).getStringArrayList("ITEM_ID_LIST").size());
    }

    @Test
    public void keepsRunningWithBillingOffWithoutAStore() {
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(BIND, "com.android.vending");
        // As the platform does when a connection that was never bound is unbound.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        command("setBillingData:true:" + UriEncoder.encode("[{\"editionId\":7}]"));
        // Without a resolvable store billing never becomes ready and nothing is bound, yet destroy
        // must still succeed.
        assertNull(controller.get().billingReady);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.destroy();
    }

    private void startBilling(String editionsJson) {
        command("setBillingData:true:" + UriEncoder.encode(editionsJson));
        // The first inventory query answers on another thread; its verification request marks
        // billing as running.
        Await.until(5000, () -> side().contains("verifyPurchaseReceipt"));
    }

    private void buy(String sku) {
        // The command takes the edition id, e.g. "edition7" becomes "7".
        command("tryPurchaseEdition:" + sku.replace("edition", ""));
        finishBuy(sku);
    }

    /** Plays the store's purchase screen: gives its result back for the buy intent's request code. */
    private void finishBuy(String sku) {
        Intent data = store.purchaseResult(sku);
        // The request code is the one the app used for its last buy intent, so onActivityResult
        // matches it.
        int requestCode = shadowOf(controller.get()).getLastIntentSenderRequest().requestCode;
        shadowOf(controller.get()).callOnActivityResult(requestCode, store.purchaseResultCode(data), data);
        ShadowLooper.idleMainLooper();
    }

    private void verified(long editionId, String success, String type) {
        // Builds the web app's verification answer with key "k" plus the id, e.g. "k8", which the
        // expected purchase data carries.
        command("purchaseVerificationDone:" + UriEncoder.encode("{\"editionId\":" + editionId + ",\"success\":" + success
                + ",\"key\":\"k" + editionId + "\",\"purchaseVerificationType\":\"" + type + "\"}"));
    }

    private void command(String command) {
        ((AppApiWebViewClient) shadowOf(main).getWebViewClient()).shouldOverrideUrlLoading(main, "yudu:" + command);
        ShadowLooper.idleMainLooper();
    }

    private String side() {
        // The app's last call to the web app, URL-decoded so JSON can be matched.
        return UrlDecoder.decode(shadowOf(side).getLastLoadedUrl());
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
