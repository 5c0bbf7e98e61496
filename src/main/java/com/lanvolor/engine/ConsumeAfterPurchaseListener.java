/*
 * Turns the helper's result for an already owned purchase, passed here by
 * BillingManager.buyOrConsume, into an activity callback: success calls onItemPurchased and
 * failure onPurchaseFailed, both with the sku kept in browserUrl.
 */
package com.lanvolor.engine;

class ConsumeAfterPurchaseListener implements com.android.vending.a.i {
    final BillingManager manager;
    private final String browserUrl;

    ConsumeAfterPurchaseListener(BillingManager manager, String browserUrl) {
        this.manager = manager;
        this.browserUrl = browserUrl;
    }

    @Override
    public void a(com.android.vending.a.o purchase, com.android.vending.a.m result) {
        if (result.b()) {
            GameActivity.getInstance().onItemPurchased(browserUrl);
        } else {
            GameActivity.getInstance().onPurchaseFailed(browserUrl);
        }
    }

}
