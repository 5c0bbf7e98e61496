/*
 * Wraps one billing helper in a lazily created singleton that other classes reach through
 * getInstance. initialize hands a BillingSetupListener to the helper, and that listener sets
 * billingReady; until then every purchase method returns early and queryPurchase returns null.
 * launchPurchase and buyOrConsume first look the sku up in the inventory. With no purchase found,
 * they pass a fresh payload and a checking callback to the helper. If buyOrConsume finds one, it
 * passes the owned purchase with a ConsumeAfterPurchaseListener instead. Results come back through
 * handleActivityResult, called from GameActivity.onActivityResult, and dispose clears the
 * singleton so the next getInstance builds a new manager.
 */
package com.lanvolor.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanvolor.audio.ResourceUtil;
import com.lanvolor.cubes3d.R;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {

    /**
     * Set only by BillingSetupListener on a successful setup result and cleared by dispose;
     * isReady reads it, so every purchase and query path waits for it.
     */
    boolean billingReady = false;
    com.android.vending.a.d billingHelper;
    /**
     * Shared by every purchase request and checked in handleActivityResult, so a result with any
     * other request code falls through to the games client.
     */
    private static int requestCode = 1133;

    private static BillingManager instance;

    private BillingManager() {
        // The key is joined from four string resources in a fixed order, and the helper gets
        // GameActivity.getInstance(), which onCreate assigns before it first calls getInstance
        // here.
        String base64EncodedPublicKey =
                ResourceUtil.getString2(R.string.key_003) +
                        ResourceUtil.getString2(R.string.key_001) +
                        ResourceUtil.getString2(R.string.key_011) +
                        ResourceUtil.getString2(R.string.key_007);
        billingHelper = new com.android.vending.a.d(GameActivity.getInstance(), base64EncodedPublicKey);
    }

    /**
     * synchronized so two threads cannot both see a null instance and each build a helper.
     */
    static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    // Payload is derived from the first Google account name, or the current time if there is none.
    private String buildDeveloperPayload() {
        AccountManager manager = (AccountManager) GameActivity.getInstance().getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = manager.getAccounts();
        String primaryAccount = null;
        if (accounts != null) {
            for (int j = 0; j < accounts.length; j++) {
                Account account = accounts[j];
                if (account != null && "com.google".equals(account.type)) {
                    primaryAccount = account.name;
                    break;
                }
            }
        }
        String seed = primaryAccount;
        if (seed == null) {
            // Without a Google account the seed is the current time, so the payload differs on
            // each call; it still matches because the same string is given to both the helper and
            // the callback.
            seed = "" + System.currentTimeMillis();
        }
        return com.android.vending.a.a_2.a(seed.getBytes());
    }

    void launchPurchase(String sku) {
        if (!isReady()) {
            return;
        }
        // A sku the inventory already lists is not bought again, and the call returns without
        // notifying the activity.
        com.android.vending.a.o existing = queryPurchase(sku);
        if (existing != null) {
            return;
        }
        try {
            String payload = buildDeveloperPayload();
            // The payload goes both to the helper and to PurchaseVerifyCallback, which compares it
            // with the purchase's c() value before reporting success.
            billingHelper.a(GameActivity.getInstance(), sku, requestCode,
                    new PurchaseVerifyCallback(this, payload, sku), payload);
        } catch (Exception e) {
            Log.i("In App Purchase Error", "Error by making a purchase: " + sku, e);
        }
    }

    boolean handleActivityResult(int requestCode_, int resultCode, Intent data) {
        // The helper sees only results that carry this request code; true tells GameActivity the
        // result was handled here and must not reach the games client.
        return requestCode_ == requestCode && billingHelper.a(requestCode_, resultCode, data);
    }

    void buyOrConsume(String sku) {
        if (!isReady()) {
            return;
        }
        // Unlike launchPurchase, an owned sku does not stop the call: it goes to the helper with a
        // ConsumeAfterPurchaseListener, while an unowned one is bought first with
        // PurchaseQueryCallback.
        com.android.vending.a.o existing = queryPurchase(sku);
        if (existing == null) {
            try {
                String payload = buildDeveloperPayload();
                billingHelper.a(GameActivity.getInstance(), sku, requestCode,
                        new PurchaseQueryCallback(this, payload, sku), payload);
            } catch (Exception e) {
                Log.i("In App Purchase Error", "Error by making a purchase: " + sku, e);
            }
        } else {
            try {
                billingHelper.a(existing, new ConsumeAfterPurchaseListener(this, sku));
            } catch (Exception e) {
                Log.i("In App Purchase Error", "Error by making a purchase: " + sku, e);
            }
        }
    }

    boolean isReady() {
        return billingReady;
    }

    /**
     * Returns null when not ready, when the inventory lacks the sku, or when the query throws;
     * callers treat null as not owned.
     */
    com.android.vending.a.o queryPurchase(String sku) {
        com.android.vending.a.o retVal = null;
        if (isReady()) {
            try {
                List<String> ids = new ArrayList<String>();
                ids.add(sku);
                // Each call builds a one-item list, so every lookup is a separate query for a
                // single sku.
                com.android.vending.a.n inventory = billingHelper.a(false, ids);
                if (inventory != null && inventory.b(sku)) {
                    retVal = inventory.a(sku);
                }
            } catch (Exception e) {
                Log.i("In App Purchase Error", "Error by Querying purchases: " + sku, e);
            }
        }
        return retVal;
    }

    /**
     * Does nothing once ready; otherwise registers a BillingSetupListener whose result decides
     * billingReady.
     */
    void initialize() {
        if (!isReady()) {
            billingHelper.a(new BillingSetupListener(this));
        }
    }

    /**
     * Clearing instance makes the next getInstance build a fresh manager and helper; nulling
     * billingHelper lets a second dispose on this object skip the helper call.
     */
    void dispose() {
        if (billingHelper != null) {
            billingHelper.a();
            billingHelper = null;
        }
        billingReady = false;
        instance = null;
    }

}
