package com.zalvitro.androidreader.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvitro.androidreader.billing.listeners.CompleteListener;

/**
 * Notifies a listener whenever a broadcast is received.
 */
@SuppressWarnings("UnusedDeclaration")
public class BillingReceiver extends BroadcastReceiver {
    private final CompleteListener listener;

    /**
     * Constructor
     *
     * @param listener Function to call when a broadcast is received.
     */
    public BillingReceiver(CompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onComplete();
        }
    }
}
