/*
 * Drives in-app purchases end to end under Robolectric, with the game's view of them read from the
 * callback strings recorded in GameNatives.calls. Before each test, IAPServiceMgr's static flags
 * and counters are reset, along with the billing test store and the recorded calls. A Gm3Server is
 * then started, IAPServiceMgr's base URL property is pointed at it, and AppActivity is built. Each
 * test sets prices, setup responses, owned purchases or server orders first, then calls
 * IAPServiceLibrary and polls the main looper until the expected callback appears. After each test
 * the activity and server are torn down and the property is put back as it was.
 */
package cn.garnovex.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.DordaLio.garnovex.AppActivity;
import com.DordaLio.garnovex.GameNatives;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr;
import com.fenvotor.server.Gm3Server;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Purchases as the game drives them: the app started from the manifest (BaseApplication, AppActivity),
 * then IAPServiceLibrary's calls, with Play Billing's stand-in and the game server's stand-in behind
 * them; the results are the game callbacks recorded by GameNatives.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPServiceLibraryTest {
    private Gm3Server server;
    /**
     * Null means the property was unset before this test, which stopApp must handle separately.
     */
    private String previousBaseUrl;
    private ActivityController<AppActivity> app;

    @Before
    public void startApp() throws Exception {
        // IAPServiceMgr keeps its state in statics that outlive a test in the same JVM, so this
        // reset must run before the activity is built.
        freshIapProcess();
        BillingClient.resetTestStore();
        GameNatives.calls.clear();
        // Port 0 lets the OS pick a free port; getBaseUrl then reports the real one.
        server = new Gm3Server("YOUR_APP_CODE", "YOUR_APP_SECRET")
                .addApp("YOUR_GM3_APP_CODE", "YOUR_GM3_SECRET_KEY").start(0);
        previousBaseUrl = System.getProperty(IAPServiceMgr.BASE_URL_PROPERTY);
        // Set before the activity is built, so IAP requests made during and after setup go to this
        // test's server.
        System.setProperty(IAPServiceMgr.BASE_URL_PROPERTY, server.getBaseUrl());
        app = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void stopApp() {
        app.pause().stop().destroy();
        server.stop();
        // System.setProperty throws NullPointerException on a null value, so an unset property is
        // restored by clearing it.
        if (previousBaseUrl == null) {
            System.clearProperty(IAPServiceMgr.BASE_URL_PROPERTY);
        } else {
            System.setProperty(IAPServiceMgr.BASE_URL_PROPERTY, previousBaseUrl);
        }
    }

    @Test
    public void setupReportsTheStorePrices() {
        // Prices are given in micros: 990_000 micros in USD is shown as "$0.99".
        BillingClient.setTestPrice("buycoins_0", 990_000, "USD");
        BillingClient.setTestPrice("subscription_0", 4_990_000, "USD");

        IAPServiceLibrary.start();
        await("onPriceInit()");

        // Requires onPriceInit() to come right after onIAPSetupCompleted(true). If setup were
        // never reported, indexOf gives -1, and -1 + 1 = 0 would demand onPriceInit() be the first
        // call.
        assertEquals(GameNatives.calls.indexOf("onIAPSetupCompleted(true)") + 1, GameNatives.calls.indexOf("onPriceInit()"));
        assertEquals("$0.99", IAPServiceLibrary.getPrice("buycoins_0"));
        assertEquals("$4.99", IAPServiceLibrary.getPrice("subscription_0"));
        // A product with no store price reads as an empty string, not null.
        assertEquals("", IAPServiceLibrary.getPrice("remove_ads"));
    }

    @Test
    public void setupFailureReportsFalseAndBuyingFails() {
        BillingClient.setTestSetupResponse(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);

        IAPServiceLibrary.start();
        await("onIAPSetupCompleted(false)");
        IAPServiceLibrary.purchaseProduct("buycoins_0", false);
        await("onPurchaseCompleted(buycoins_0,false)");

        // No price report is expected when setup fails.
        assertFalse(GameNatives.calls.contains("onPriceInit()"));
    }

    @Test
    public void buyingEndsUnpaidInTheStore() {
        startAndAwaitSetup();

        IAPServiceLibrary.purchaseProduct("buycoins_0", false);
        // A flow that ends unpaid reports an empty product id, and the buying flag must be cleared
        // afterwards.
        await("onPurchaseCompleted(,false)");

        assertFalse(IAPServiceLibrary.getIsBuying());
    }

    @Test
    public void paidPurchaseIsVerifiedFinalizedAndTracked() {
        BillingClient.setTestPrice("remove_ads", 4_990_000, "USD");
        server.setPlayPurchasesValid(true);
        // Queues a paid result with this token for the next purchase flow. The server accepts Play
        // purchases here, so verification succeeds.
        BillingClient.payNextPurchaseFlow("token-paid");
        startAndAwaitSetup();

        IAPServiceLibrary.purchaseProduct("remove_ads", false);
        await("onPurchaseCompleted(remove_ads,true)");

        assertTrue(server.getIapOrder("token-paid").get("finalized").getAsBoolean());
        assertTrue(IAPServiceLibrary.isProductPurchased("remove_ads"));
        Bundle tracked = null;
        // Keeps the last matching event, so the latest one is checked. If none was logged, tracked
        // stays null and the next line throws.
        for (Map.Entry<String, Bundle> event : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events) {
            if (event.getKey().equals("iap_purchase_success")) {
                tracked = event.getValue();
            }
        }
        // 4_990_000 micros becomes a value of 4.99.
        assertEquals(4.99, tracked.getDouble("value"), 1e-9);
        assertEquals(1, tracked.getInt("pay_index"));
    }

    @Test
    public void purchaseFailsWithoutProductDetailsOrWhenTheServerRefuses() {
        // Server validity is left unset in this test, so a paid token reaching verification is
        // refused. The null order at the end confirms nothing was stored for it.
        BillingClient.payNextPurchaseFlow("token-refused");
        startAndAwaitSetup();

        IAPServiceLibrary.purchaseProduct("no_such_product", false);
        await("onPurchaseCompleted(no_such_product,false)");

        IAPServiceLibrary.purchaseProduct("remove_ads", false);
        await("onPurchaseCompleted(remove_ads,false)");
        assertFalse(IAPServiceLibrary.isProductPurchased("remove_ads"));
        assertNull(server.getIapOrder("token-refused"));
    }

    @Test
    public void ownedPurchaseIsRestoredBySyncWithTheServer() throws Exception {
        server.load(JsonParser.parseString("{\"iapOrders\":[{\"token\":\"token-owned\",\"productId\":\"remove_ads\","
                + "\"productType\":2,\"finalized\":true}]}").getAsJsonObject());
        // The owned purchase is restored during start alone, so its completion callback is awaited
        // without calling purchaseProduct.
        BillingClient.addTestPurchase(BillingClient.ProductType.INAPP, ownedPurchase("remove_ads", "token-owned"));

        IAPServiceLibrary.start();
        await("onPurchaseCompleted(remove_ads,true)");
        // Cleared so the wait below can only be satisfied by the sync itself.
        GameNatives.calls.clear();
        IAPServiceLibrary.syncProductsStatus();
        await("onProductsSyncCompleted()");

        assertTrue(IAPServiceLibrary.isProductPurchased("remove_ads"));
    }

    @Test
    public void syncDoesNotRestoreAnExpiredEntitlement() throws Exception {
        server.load(JsonParser.parseString("{\"iapOrders\":["
                + "{\"token\":\"token-active\",\"productId\":\"subscription_1\",\"productType\":3,\"finalized\":true},"
                + "{\"token\":\"token-expired\",\"productId\":\"subscription_0\",\"productType\":3,\"finalized\":true,"
                + "\"expiresAt\":1000}]}").getAsJsonObject());
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, ownedPurchase("subscription_1", "token-active"));
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, ownedPurchase("subscription_0", "token-expired"));

        IAPServiceLibrary.start();
        await("onPurchaseCompleted(subscription_1,true)");
        // A callback that must never come cannot be awaited. The test sleeps and idles once to
        // give background work a chance to post it before the negative check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(GameNatives.calls.contains("onPurchaseCompleted(subscription_0,true)"));
    }

    @Test
    public void resumedGameGetsThePlayPassState() {
        startAndAwaitSetup();
        // After setup, the resumed activity also reports the Play Pass state to the game.
        await("onPlayPassSkuUpdate()");

        assertFalse(IAPServiceLibrary.isPlayPassValid());
        assertFalse(IAPServiceLibrary.isPlayPassState());
    }

    private static void startAndAwaitSetup() {
        IAPServiceLibrary.start();
        await("onIAPSetupCompleted(true)");
    }

    /** A purchase bought and acknowledged earlier, as Play returns it among the owned ones. */
    private static Purchase ownedPurchase(String productId, String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"productIds\":[\"" + productId + "\"],\"purchaseToken\":\""
                + token + "\",\"purchaseState\":1,\"acknowledged\":true}", "");
    }

    /** Idles the main looper (the GL thread here) until the game callback has come. */
    private static void await(String call) {
        // Polls for up to 10 seconds. Each round runs the tasks posted to the main looper, then
        // sleeps 10 ms so background threads can progress. On timeout, the message lists every
        // callback seen so far.
        BooleanSupplier done = () -> GameNatives.calls.contains(call);
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no " + call + "; game callbacks so far: " + GameNatives.calls);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** IAPServiceMgr keeps its state in statics; each test starts it as a new process would. */
    private static void freshIapProcess() throws Exception {
        // Field names must match IAPServiceMgr's declarations exactly, or getDeclaredField throws
        // NoSuchFieldException and the test fails in setup.
        IAPServiceMgr.destroy();
        for (String name : new String[]{"mIsStarted", "mIapReady", "mHasCheckSkuListOnReumse", "mIsPurchaseSyncing", "mIsBuying"}) {
            setStatic(name, false);
        }
        for (String name : new String[]{"mCurPurchaseSynCount", "mMaxPurchaseSynCount", "mReloadTimes"}) {
            setStatic(name, 0);
        }
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = IAPServiceMgr.class.getDeclaredField(name);
        field.setAccessible(true);
        // The null target addresses the static field. Field.set unboxes the Integer 0 for an int
        // field.
        field.set(null, value);
    }
}
