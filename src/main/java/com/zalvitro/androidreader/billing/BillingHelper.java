package com.zalvitro.androidreader.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.zalvitro.androidreader.billing.exceptions.BillingException;
import com.zalvitro.androidreader.billing.exceptions.MessageException;
import com.zalvitro.androidreader.billing.listeners.ErrorListener;
import com.zalvitro.androidreader.billing.listeners.InventoryListener;
import com.zalvitro.androidreader.billing.listeners.PurchaseListener;
import com.zalvitro.androidreader.helpers.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Provides Google Play billing services.
 */
@SuppressWarnings("UnusedDeclaration")
public class BillingHelper {
    /**
     * Allows at most one async operation, either a purchase flow or an inventory query, at a time.
     * Its in-progress state is guarded by asyncLock.
     */
    private IInAppBillingService billingService;
    private Context context;
    private boolean disposed = false;
    /**
     * Volatile because it is set on the caller's thread and read in endAsyncOperation, which may
     * run on the inventory worker thread.
     */
    private volatile boolean disposeRequested = false;
    private volatile boolean asyncInProgress = false;
    private volatile String asyncOperationName = "";
    private final Object asyncLock = new Object();
    private PurchaseListener purchaseListener;
    private int requestCode;
    private boolean setupDone = false;
    private ServiceConnection serviceConnection;

    /**
     * Constructor
     *
     * @param context Android context
     */
    public BillingHelper(Context context) {
        // Holds the application context, so an Activity passed in is not kept alive by the
        // long-lived service binding.
        this.context = context.getApplicationContext();
    }

    /**
     * Throws an unchecked exception, so calling before setup succeeds is treated as a programming
     * error rather than a billing response.
     */
    private void checkSetup(String methodName) {
        if (!setupDone) {
            logError("Illegal state for operation (" + methodName + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + methodName);
        }
    }

    /**
     * Ensures that no other async operations are in progress and then marks the start of an async operation.
     *
     * @param operationName The name of the operation to make note of.
     */
    private void startAsyncOperation(String operationName) throws MessageException {
        // The check and the claim happen under one lock, so two callers cannot both find the slot
        // free.
        synchronized (asyncLock) {
            if (asyncInProgress) {
                throw new MessageException("Can't start async operation (" + operationName +
                        ") because another async operation (" + asyncOperationName + ") is in progress.");
            }
            asyncOperationName = operationName;
            asyncInProgress = true;
            logDebug("Starting async operation: " + operationName);
        }
    }

    /**
     * Marks the end of an async operation.
     */
    private void endAsyncOperation() {
        synchronized (asyncLock) {
            logDebug("Ending async operation: " + asyncOperationName);
            asyncOperationName = "";
            asyncInProgress = false;
            // A disposal deferred by disposeWhenSafe runs here, on whichever thread ends the
            // operation. Monitors are reentrant, so dispose taking asyncLock again does not
            // deadlock. Its exception cannot occur because the flag was cleared just above.
            if (disposeRequested) {
                try {
                    dispose();
                } catch (MessageException ignored) {
                }
            }
        }
    }

    private static void logError(String msg) {
        LogUtils.logError("BillingHelper", msg);
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    /**
     * Performs setup of the billing helper session with Google Play.
     *
     * @param listener Function to call when setup is complete.
     */
    public void startSetup(final ErrorListener listener) {
        checkNotDisposed();
        // A repeated call returns without calling the listener.
        if (setupDone) {
            logDebug("Cannot start in-app billing set-up - the setup has already been done.");
            return;
        }

        logDebug("Starting in-app billing setup.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The connection can arrive after disposal, and is ignored then.
                if (disposed) {
                    return;
                }
                logDebug("Billing service connected.");
                billingService = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();
                try {
                    // Asks for API version 3 with item type "inapp". Any nonzero answer leaves
                    // setupDone false, so checkSetup keeps rejecting operations.
                    int response = billingService.isBillingSupported(3, packageName, "inapp");
                    if (response != 0) {
                        if (listener != null) {
                            listener.onError(new BillingResponse(response, "Error checking for billing v3 support."));
                        }
                        return;
                    }
                    setupDone = true;
                } catch (RemoteException e) {
                    if (listener != null) {
                        // -1000 is this helper's own code for a remote exception.
                        listener.onError(new BillingResponse(-1000, "RemoteException while setting up in-app billing." + e));
                    }
                    return;
                }
                if (listener != null) {
                    // Success is also delivered through onError with code 0, so listeners must
                    // check isSuccess.
                    listener.onError(new BillingResponse(0));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // With BIND_AUTO_CREATE the platform may reconnect later, and onServiceConnected
                // then assigns the service again.
                billingService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The intent is limited to the Play Store package, and the bind happens only if
        // queryIntentServices finds a matching service.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> billingServices = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        // With no service, code 3 (billing unavailable) is reported and nothing is bound, so the
        // connection never fires and is dropped, leaving dispose nothing to unbind.
        if (billingServices == null || billingServices.isEmpty()) {
            serviceConnection = null;
            if (listener != null) {
                listener.onError(new BillingResponse(3, "Billing service unavailable on device."));
            }
        } else {
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private static void logDebug(String msg) {
        LogUtils.logVerbose("BillingHelper", msg);
    }

    /**
     * Cleans up billing helper.
     * <p/>
     * Unbinds the Google Play Billing service, so it cannot be used after this.
     */
    private void dispose() throws MessageException {
        // Refuses while an operation runs. Public callers go through disposeWhenSafe, which defers
        // instead.
        synchronized (asyncLock) {
            if (asyncInProgress) {
                throw new MessageException("Can't dispose because an async operation (" + asyncOperationName + ") is in progress.");
            }
        }

        logDebug("Disposing of BillingHelper.");
        setupDone = false;
        if (serviceConnection != null) {
            logDebug("Unbinding from service.");
            if (context != null) {
                context.unbindService(serviceConnection);
            }
        }
        // From here, checkNotDisposed makes every public call throw. Nulling the context also
        // rules out reuse.
        disposed = true;
        context = null;
        serviceConnection = null;
        billingService = null;
        purchaseListener = null;
    }

    /**
     * Starts the purchasing process.
     * <p/>
     * The result is returned to the calling Activity, which passes it on to handleActivityResult.
     * The onPurchaseFinished callback will be triggered upon completion of the purchase flow.
     *
     * @param activity     The calling activity.
     * @param sku          The ID of the SKU to purchase.
     * @param requestCode  A request code used to recognise the activity result.
     * @param finishedListener    The listener to be notified when the purchase flow ends.
     * @param extraData    Additional data to be included along with the purchase request.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseListener finishedListener, String extraData) throws MessageException {
        checkNotDisposed();
        checkSetup("launchPurchaseFlow");
        // The async slot is claimed last, after the state checks. Every failure path below
        // releases it. A launch that succeeds keeps it until handleActivityResult.
        startAsyncOperation("launchPurchaseFlow");

        try {
            logDebug("Constructing buy intent for " + sku + ", item type: inapp");
            Bundle bundle = billingService.getBuyIntent(
                    3,
                    context.getPackageName(),
                    sku,
                    "inapp",
                    extraData);
            int responseCode = PurchaseUtils.getResponseCode(bundle);
            if (responseCode != 0) {
                logError("Unable to buy item; " + BillingResponse.describeResponse(responseCode));
                // The slot is released before the listener runs, so the listener may start another
                // operation.
                endAsyncOperation();
                BillingResponse result = new BillingResponse(responseCode, "Unable to buy item");
                if (finishedListener != null) {
                    finishedListener.onPurchaseFinished(result, null);
                }
                return;
            }

            PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
            logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored so handleActivityResult can recognise the result and deliver it to this
            // listener.
            this.requestCode = requestCode;
            purchaseListener = finishedListener;
            // This returns at once; the purchase outcome arrives later through onActivityResult.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(),
                    requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            endAsyncOperation();
            BillingResponse result = new BillingResponse(-1002, "Failed to send intent.");
            if (finishedListener != null) {
                finishedListener.onPurchaseFinished(result, null);
            }
        } catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            endAsyncOperation();
            BillingResponse result = new BillingResponse(-1000, "Remote exception while starting purchase flow");
            if (finishedListener != null) {
                finishedListener.onPurchaseFinished(result, null);
            }
        }
    }

    /**
     * Handles an activity result that is part of the purchase flow in getting billing services.
     * <p/>
     * If you are calling launchPurchaseFlow, then you must call this method from your Activity's
     * onActivityResult method.
     *
     * @param requestCode The requestCode as you received it.
     * @param resultCode  The resultCode as you received it.
     * @param data        The data (Intent) as you received it.
     * @return True if purchase flow result is being handled.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code returns false and changes no state.
        if (requestCode != this.requestCode) {
            return false;
        }

        checkNotDisposed();
        checkSetup("handleActivityResult");
        // The purchase operation ends before any listener call, on every outcome.
        endAsyncOperation();

        if (data == null) {
            logError("Null data in BillingHelper activity result.");
            BillingResponse result = new BillingResponse(-1001, "Null data in BillingHelper result");
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFinished(result, null);
            }
            return true;
        }

        int responseCode = PurchaseUtils.getResponseCode(data);
        // Success needs both Activity.RESULT_OK and billing response 0.
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || dataSignature == null) {
                logError("Activity result returned null purchaseData or dataSignature");
                logDebug("Extras: " + data.getExtras().toString());
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseFinished(
                            new BillingResponse(-1004),
                            null);
                }
                return true;
            }

            // The purchase is passed on still PENDING, and verification is left to the listener.
            Purchase purchase = Purchase.createInstance(purchaseData, dataSignature);
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFinished(new BillingResponse(0, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            logDebug("Result code was OK but in-app billing response was not OK: " + BillingResponse.describeResponse(responseCode));
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFinished(new BillingResponse(responseCode), null);
            }
        } else {
            // Any result code other than RESULT_OK is passed on with the billing response code
            // taken from the data.
            logDebug(BillingResponse.describeResponse(responseCode));
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFinished(new BillingResponse(responseCode), null);
            }
        }
        return true;
    }

    /**
     * Queries owned items and, optionally, SKU details, and represents them in a PurchaseInventory container.
     *
     * @param queryDetails Whether to query SKU details as well.
     * @param moreSkus     Additional SKUs for which to query details.
     * @return The PurchaseInventory container.
     * @throws BillingException Exception during service call.
     */
    private PurchaseInventory queryInventory(boolean queryDetails, List<String> moreSkus) throws BillingException {
        checkNotDisposed();
        checkSetup("queryInventory");

        try {
            PurchaseInventory inventory = PurchaseInventory.create();
            // Owned items are queried first because querySkuDetails adds their SKUs to the details
            // request.
            int response = queryOwnedItems(inventory, "inapp");
            if (response != 0) {
                throw new BillingException(response, "Error querying owned items");
            }

            if (queryDetails) {
                response = querySkuDetails(inventory, "inapp", moreSkus);
                if (response != 0) {
                    throw new BillingException(response, "Error querying available items");
                }
            }
            return inventory;
        } catch (RemoteException e) {
            throw new BillingException(-1000, "Remote exception while querying items", e);
        }
    }

    /**
     * Asynchronously queries owned items and, optionally, SKU details.
     *
     * @param queryDetails Whether to query SKU details as well.
     * @param moreSkus     Additional SKUs for which to query details.
     * @param listener     onQueryInventoryFinished will be called with the result
     *                     of the operation when the results become available.
     * @throws MessageException If a previous async operation is already in progress.
     */
    public void queryInventoryAsync(final boolean queryDetails,
                                    final List<String> moreSkus,
                                    final InventoryListener listener) throws MessageException {
        // The Handler is bound to the calling thread so the listener runs there. That thread
        // therefore needs a Looper.
        final Handler handler = new Handler();

        checkNotDisposed();
        checkSetup("queryInventory");
        startAsyncOperation("refresh inventory");
        // Runs on a separate thread because the service calls block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResponse result = new BillingResponse(0, "Inventory refresh successful.");
                PurchaseInventory inventory = null;
                try {
                    inventory = queryInventory(queryDetails, moreSkus);
                } catch (BillingException ex) {
                    // A failure still reaches the listener, with a null inventory.
                    result = ex.getResponse();
                }

                // Ending first lets the listener start another operation. If disposal was pending
                // it runs here, and the disposed check below then suppresses the callback.
                endAsyncOperation();

                if (!disposed && listener != null) {
                    final BillingResponse finalResult = result;
                    final PurchaseInventory finalInv = inventory;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInventoryLoaded(finalResult, finalInv);
                        }
                    });
                }
            }
        }).start();
    }

    private int queryOwnedItems(PurchaseInventory inventory, String itemType) throws RemoteException {
        logDebug("Querying owned in-app items for package: " + context.getPackageName());
        String continuationToken = null;

        // Results come in pages. The loop repeats while the continuation token is non-empty; a
        // null or "" token ends it.
        do {
            logDebug("Calling getPurchases with continuation token: " + continuationToken);
            Bundle ownedItems = billingService.getPurchases(
                    3,
                    context.getPackageName(),
                    itemType,
                    continuationToken);

            int response = PurchaseUtils.getResponseCode(ownedItems);
            if (response != 0) {
                LogUtils.logWarning("BillingHelper", "Billing Service getPurchases() failed: " + BillingResponse.describeResponse(response));
                return response;
            }
            // All three lists are required, otherwise -1001 is returned. Purchases added from
            // earlier pages stay in the inventory.
            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                    || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                logError("Bundle returned from Billing Service getPurchases() doesn't contain required fields.");
                return -1001;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signaturesList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Each purchase and its signature are paired by index i.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signaturesList.get(i);
                Purchase purchase = Purchase.createInstance(purchaseData, signature);
                inventory.addPurchase(purchase);
            }

            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            logDebug("Continuation token: " + continuationToken);
        } while (!TextUtils.isEmpty(continuationToken));
        return 0;
    }

    private int querySkuDetails(PurchaseInventory inventory, String itemType,
                                List<String> moreSkus) throws RemoteException {
        logDebug("Querying items available for purchase for package: " + context.getPackageName());

        // Details are requested for the owned SKUs plus any additional SKUs not already listed.
        List<String> skuList = new ArrayList<String>();
        Set<String> purchaseSkus = inventory.getPurchaseSkus();
        skuList.addAll(purchaseSkus);

        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }

        // With no SKUs, this reports success without calling the service.
        if (skuList.size() == 0) {
            logDebug("Won't query items for details: there are no SKUs.");
            return 0;
        }

        // SKUs are sent in chunks of at most 20 per getSkuDetails call.
        for (ArrayList<String> skus : chunkSkus(skuList)) {
            Bundle skusBundle = new Bundle();
            skusBundle.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle skuDetails = billingService.getSkuDetails(
                    3, context.getPackageName(), itemType, skusBundle);

            // A bundle containing DETAILS_LIST is taken as success without checking its response
            // code. Without the list, a nonzero code is returned as is, and a zero code becomes
            // -1001.
            if (!skuDetails.containsKey("DETAILS_LIST")) {
                int response = PurchaseUtils.getResponseCode(skuDetails);
                if (response != 0) {
                    logDebug("Failed to get SKU details: " + BillingResponse.describeResponse(response));
                    // Details added from earlier chunks stay in the inventory.
                    return response;
                } else {
                    logError("Getting SKU details returned a bundle with neither an error nor a detail list.");
                    return -1001;
                }
            }

            ArrayList<String> skuDetailsJsonList = skuDetails.getStringArrayList("DETAILS_LIST");
            for (String details : skuDetailsJsonList) {
                SkuDetails skuDetail = SkuDetails.createInstance(details);
                inventory.addSkuDetails(skuDetail);
            }
        }

        return 0;
    }

    /**
     * Splits the list into consecutive chunks of 20, keeping order. For example, 45 SKUs give
     * loops=2 and remainder=5, so chunks of 20, 20 and 5. Exactly 40 gives two chunks, and an
     * empty list gives none.
     */
    private ArrayList<ArrayList<String>> chunkSkus(List<String> skuList) {
        ArrayList<ArrayList<String>> skuChunks = new ArrayList<>();
        final int CHUNK_SIZE = 20;
        int loops = skuList.size() / CHUNK_SIZE;
        int remainder = skuList.size() % CHUNK_SIZE;

        for (int i = 0; i < loops; i++) {
            ArrayList<String> chunk = new ArrayList<>();
            // Copied into a new ArrayList because subList is only a view, and
            // Bundle.putStringArrayList takes an ArrayList.
            for (String sku : skuList.subList(i * CHUNK_SIZE, (i * CHUNK_SIZE) + CHUNK_SIZE)) {
                chunk.add(sku);
            }
            skuChunks.add(chunk);
        }
        if (remainder != 0) {
            ArrayList<String> chunk = new ArrayList<>();
            for (String sku : skuList.subList(loops * CHUNK_SIZE, (loops * CHUNK_SIZE) + remainder)) {
                chunk.add(sku);
            }
            skuChunks.add(chunk);
        }
        return skuChunks;
    }

    /**
     * Disposes of billing helper.
     * If an asynchronous operation is in progress
     * (e.g. purchase or inventory query), disposal is deferred until it finishes.
     */
    public void disposeWhenSafe() {
        // Uses the same lock as endAsyncOperation, so either the finishing operation sees the
        // request or this call disposes directly.
        synchronized (asyncLock) {
            if (asyncInProgress) {
                logDebug("Will dispose after async operation finishes.");
                disposeRequested = true;
                return;
            }
            try {
                // Cannot throw here, since asyncInProgress was just seen false under the lock.
                dispose();
            } catch (MessageException ignored) {
            }
        }
    }
}
