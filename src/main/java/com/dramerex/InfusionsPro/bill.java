/*
 * Implements all four BillingProcessor.IBillingHandler callbacks with empty bodies, so billing
 * events are received and ignored.
 */
package com.dramerex.InfusionsPro;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class bill implements BillingProcessor.IBillingHandler {

    BillingProcessor bp;

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }
}
