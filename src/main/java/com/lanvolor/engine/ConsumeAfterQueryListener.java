/*
 * Reports the helper's result for a purchase that PurchaseQueryCallback accepted after its payload
 * check: success calls onItemPurchased and failure onPurchaseFailed, each with the sku kept in
 * browserUrl.
 */
package com.lanvolor.engine;

class ConsumeAfterQueryListener implements com.android.vending.a.i {
    final PurchaseQueryCallback query;
    private final String browserUrl;

    ConsumeAfterQueryListener(PurchaseQueryCallback purchaseQueryCallback, String browserUrl) {
        this.query = purchaseQueryCallback;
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
