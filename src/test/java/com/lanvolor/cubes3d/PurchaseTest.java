package com.lanvolor.cubes3d;

import static com.lanvolor.cubes3d.Host.WAIT;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.a.d;
import com.lanvolor.cubes3d.menu.MenuScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ads-free purchase (J13), from the main menu's Upgrade button and at start. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private static final String ADS_FREE = "com.lanvolor.cubescud3d.adsfree";

    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * J13: Upgrade is cancelled by billing by default (error sound, ads stay); bought, the game
     * turns ads-free and the main menu is rebuilt without Upgrade.
     */
    @Test
    public void upgradeCancelledThenBoughtMakesTheGameAdsFree() {
        Host.setOnline(true);
        host = new Host(false);
        host.untilMenuReady();
        // Clears error sounds logged while starting, so the wait below can only be met by the
        // Upgrade tap.
        host.events.removeIf("sound error"::equals);
        host.tapItem(host.item("menuNodes", 8));
        host.untilPlayed(R.raw.error);
        assertFalse(host.activity.isGameStarted());
        assertNotNull("Upgrade stays", host.item("menuNodes", 8));

        // Kept to tell the rebuilt menu from this one in the wait below.
        Object menu = host.listener();
        // Without a queued purchase, d reports the purchase as cancelled, as the first tap showed.
        d.queuePurchase(ADS_FREE);
        host.tapItem(host.item("menuNodes", 8));
        // Item 6 must exist too, so the missing Upgrade is checked on a fully built menu.
        host.until(() -> host.listener() != menu && host.listener() instanceof MenuScreen
                && host.item("menuNodes", 6) != null, WAIT);
        assertTrue("ads-free", host.activity.isGameStarted());
        assertNull("no Upgrade on the new menu", host.item("menuNodes", 8));
        assertTrue(d.isOwned(ADS_FREE));
    }

    /** J13, slip in BillingSetupListener: an ads-free purchase owned at start makes the game ads-free. */
    @Test
    public void ownedAdsFreeMakesTheGameAdsFreeAtStart() {
        // Owned before the host starts, so the inventory read at start finds it.
        d.makeOwned(ADS_FREE);
        host = new Host(false);
        host.untilMenuReady();
        assertTrue("ads-free", host.activity.isGameStarted());
        assertNull("no Upgrade on the menu", host.item("menuNodes", 8));
    }
}
