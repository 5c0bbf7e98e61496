/*
 * Handles the result of a purchase started by buyOrConsume. On success with a purchase whose c()
 * value equals the stored payload, it hands the purchase to the helper with a
 * ConsumeAfterQueryListener for the sku. A mismatch is dropped without a callback, and a failed or
 * empty result calls onPurchaseFailed.
 */
package com.lanvolor.engine;

class PurchaseQueryCallback implements com.android.vending.a.k {
    final BillingManager manager;
    private final String browserUrl;
    private final String sku;

    PurchaseQueryCallback(BillingManager manager, String payload, String sku) {
        this.manager = manager;
        this.browserUrl = payload;
        this.sku = sku;
    }

    @Override
    public void a(com.android.vending.a.m result, com.android.vending.a.o info) {
        if (result.b() && info != null) {
            if (browserUrl.equals(info.c())) {
                manager.billingHelper.a(info, new ConsumeAfterQueryListener(this, sku));
            }
        } else {
            GameActivity.getInstance().onPurchaseFailed(sku);
        }
    }
}
