/*
 * Receives the billing setup result: on success it marks the manager ready and looks up a purchase
 * for the cloud save name's sku, setting gameStarted when one is owned; otherwise, or on failure,
 * it asks the activity to refresh the cloud save.
 */
package com.lanvolor.engine;

class BillingSetupListener implements com.android.vending.a.l {
    final BillingManager manager;

    BillingSetupListener(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public void a(com.android.vending.a.m result) {
        boolean restore = true;
        if (result != null && result.b()) {
            // Set before queryPurchase, which returns null while isReady is false.
            manager.billingReady = true;
            com.android.vending.a.o removePurchase = BillingManager.getInstance().queryPurchase(GameActivity.getInstance().getCloudSaveName());
            if (removePurchase != null) {
                restore = false;
            }
        }

        if (restore) {
            GameActivity.getInstance().refreshCloudSave();
        } else {
            GameActivity.getInstance().gameStarted = true;
        }
    }
}
