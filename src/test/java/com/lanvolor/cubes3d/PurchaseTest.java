package com.lanvolor.cubes3d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.vending.a.d;
import com.lanvolor.b.render.SceneItem;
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
        openMenu();
        host.events.removeIf("sound error"::equals);
        host.tapItem(menuNodes()[8]);
        host.until(() -> host.played(R.raw.error), 20000);
        assertFalse(host.activity.isGameStarted());
        assertNotNull("Upgrade stays", menuNodes()[8]);

        Object menu = host.listener();
        d.queuePurchase(ADS_FREE);
        host.tapItem(menuNodes()[8]);
        host.until(() -> host.listener() != menu && host.listener() instanceof MenuScreen
                && menuNodes() != null && menuNodes()[6] != null, 20000);
        assertTrue("ads-free", host.activity.isGameStarted());
        assertNull("no Upgrade on the new menu", menuNodes()[8]);
        assertTrue(d.isOwned(ADS_FREE));
    }

    /** J13, slip in BillingSetupListener: an ads-free purchase owned at start makes the game ads-free. */
    @Test
    public void ownedAdsFreeMakesTheGameAdsFreeAtStart() {
        d.makeOwned(ADS_FREE);
        host = new Host(false);
        openMenu();
        assertTrue("ads-free", host.activity.isGameStarted());
        assertNull("no Upgrade on the menu", menuNodes()[8]);
    }

    /** The main menu, built once its music starts. */
    private void openMenu() {
        host.untilShown(MenuScreen.class, 20000);
        host.until(() -> host.events.contains("music started"), 20000);
        host.run(500);
    }

    private SceneItem[] menuNodes() {
        return (SceneItem[]) Host.get(host.listener(), "menuNodes");
    }
}
