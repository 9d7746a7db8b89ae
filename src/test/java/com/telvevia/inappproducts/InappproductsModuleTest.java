package com.telvevia.inappproducts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.welsatra.leitstellenspiel.LeitstellenspielActivity;

@RunWith(RobolectricTestRunner.class)
public class InappproductsModuleTest {
	private Application app;
	private InAppBillingStandIn store;

	@Before
	public void setUp() {
		// Runs each AsyncTask's background work on the calling thread at once instead of on an
		// executor, so that the module's work is done by the time getProducts or getPurchases
		// returns and the assertions right after those calls can read the events.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		store = PlayDevice.installStore(app, new InAppBillingStandIn(app));
		// One product of each billing type, "inapp" and "subs", so that the product and purchase
		// tests can check that both types come back.
		store.addProduct("coins_100", "inapp", "0.99 EUR", "100 Coins", "A pile of coins");
		store.addProduct("vip", "subs", "4.99 EUR", "VIP", "Monthly membership");
	}

	/**
	 * Collects every event of one type in firing order. An event fired while the listener is being
	 * added lands here too, which the stateChange tests depend on.
	 */
	private static List<KrollDict> listen(InappproductsModule module, String type) {
		List<KrollDict> events = new ArrayList<>();
		module.addEventListener(type, events::add);
		return events;
	}

	/**
	 * Builds the argument map that getProducts reads, with the SKUs as a String array under
	 * "SKUs".
	 */
	private static HashMap<String, Object> skus(String... skus) {
		HashMap<String, Object> args = new HashMap<>();
		args.put("SKUs", skus);
		return args;
	}

	/**
	 * Registers the listener before the call and returns the first receivedProducts event's
	 * products. If no event fired, get(0) throws and the test fails.
	 */
	private static Object[] products(InappproductsModule module, String... skus) {
		List<KrollDict> received = listen(module, "receivedProducts");
		assertTrue(module.getProducts(skus(skus)));
		return (Object[]) received.get(0).get("products");
	}

	/**
	 * Each call adds a new listener, so only events fired after this call's registration are
	 * counted, and the last of them is taken.
	 */
	private static Object[] purchases(InappproductsModule module) {
		List<KrollDict> received = listen(module, "receivedPurchases");
		assertTrue(module.getPurchases());
		return (Object[]) received.get(received.size() - 1).get("purchases");
	}

	/**
	 * Expects the first stateChange (READY, with no errorCode) to arrive once a listener is added
	 * to an already connected module. A disconnect should then give NOT_READY with errorCode -1,
	 * and the support status ERROR.
	 */
	@Test
	public void stateEventsWaitForAListenerAndDisconnectLeavesTheModuleNotReady() {
		InappproductsModule module = PlayDevice.connect(new InappproductsModule());
		List<KrollDict> states = listen(module, "stateChange");
		assertEquals(1, states.size());
		assertEquals(InappproductsModule.STATE_READY, states.get(0).get("state"));
		assertFalse(states.get(0).containsKey("errorCode"));

		// Called directly, as Android does when the bound service's process goes away. The
		// component name is not needed here.
		module.getBillingService().onServiceDisconnected(null);
		assertEquals(InappproductsModule.STATE_NOT_READY, states.get(1).get("state"));
		assertEquals(-1, states.get(1).get("errorCode"));
		assertEquals(InappproductsModule.SUPPORT_STATUS_ERROR, module.getSupportStatus());
	}

	/**
	 * With the bind refused, the module is never connected through the looper, yet its first
	 * listener should get NOT_READY with -1. On an emulator product, the module should report
	 * NOT_SUPPORTED and hold no billing service at all.
	 */
	@Test
	public void stateEventsWhenTheBindFailsAndOnAnEmulator() {
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		List<KrollDict> states = listen(new InappproductsModule(), "stateChange");
		assertEquals(InappproductsModule.STATE_NOT_READY, states.get(0).get("state"));
		assertEquals(-1, states.get(0).get("errorCode"));

		ShadowBuild.setProduct("sdk_gphone64_x86_64");
		InappproductsModule emulated = new InappproductsModule();
		assertEquals(InappproductsModule.STATE_NOT_SUPPORTED, listen(emulated, "stateChange").get(0).get("state"));
		assertNull(emulated.getBillingService());
	}

	@Test
	public void supportStatusFromBothAnswers() {
		InappproductsModule module = new InappproductsModule();
		assertEquals(InappproductsModule.SUPPORT_STATUS_ERROR, module.getSupportStatus()); // not connected yet
		PlayDevice.connect(module);
		assertEquals(InappproductsModule.SUPPORT_STATUS_ALL, module.getSupportStatus());
		store.setBillingSupported("subs", InappproductsModule.RESULT_BILLING_UNAVAILABLE);
		assertEquals(InappproductsModule.SUPPORT_STATUS_ONE_TIME, module.getSupportStatus());
		store.setBillingSupported("inapp", InappproductsModule.RESULT_SERVICE_UNAVAILABLE);
		assertEquals(InappproductsModule.SUPPORT_STATUS_ERROR, module.getSupportStatus());
	}

	/**
	 * An unknown SKU is dropped rather than reported, and products keep the request's order across
	 * both types. getProducts returns false before connection and without "SKUs".
	 */
	@Test
	public void getProductsGivesTheStoresProductsOfBothTypes() {
		InappproductsModule module = new InappproductsModule();
		assertFalse(module.getProducts(skus("coins_100"))); // not connected yet
		PlayDevice.connect(module);
		assertFalse(module.getProducts(new HashMap<String, Object>()));

		Object[] products = products(module, "coins_100", "unknown", "vip");
		assertEquals(2, products.length);
		ProductProxy coins = (ProductProxy) products[0];
		assertEquals("coins_100", coins.getSKU());
		assertEquals("100 Coins", coins.getTitle());
		assertEquals("A pile of coins", coins.getDescription());
		assertEquals("0.99 EUR", coins.getPriceAsString());
		assertEquals("vip", ((ProductProxy) products[1]).getSKU());

		// Only "vip" is asked for, so the unavailable "subs" type should surface as the event's
		// errorCode.
		store.setBillingSupported("subs", InappproductsModule.RESULT_BILLING_UNAVAILABLE);
		List<KrollDict> received = listen(module, "receivedProducts");
		module.getProducts(skus("vip"));
		assertEquals(InappproductsModule.RESULT_BILLING_UNAVAILABLE, received.get(0).get("errorCode"));
	}

	/**
	 * The one-element array lets the anonymous store reach the module, which can only be created
	 * after the store is installed. The store cancels from inside getSkuDetails, while the request
	 * is being answered. getProducts should still return true, but no receivedProducts event
	 * should fire.
	 */
	@Test
	public void cancelledProductRequestFiresNoReceivedProducts() {
		InappproductsModule[] module = new InappproductsModule[1];
		PlayDevice.installStore(app, new InAppBillingStandIn(app) {
			@Override
			public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
				module[0].cancelProductRequest(); // while the store answers
				return super.getSkuDetails(apiVersion, packageName, type, skus);
			}
		});
		module[0] = PlayDevice.connect(new InappproductsModule());
		List<KrollDict> received = listen(module[0], "receivedProducts");
		assertTrue(module[0].getProducts(skus("coins_100")));
		assertTrue(received.isEmpty());
	}

	@Test
	public void getPurchasesGivesTheOwnedPurchases() throws Exception {
		InappproductsModule module = PlayDevice.connect(new InappproductsModule());
		assertEquals(0, purchases(module).length);

		JSONObject bought = new JSONObject(store.recordPurchase("coins_100", "payload-1"));
		Object[] owned = purchases(module);
		assertEquals(1, owned.length);
		PurchaseProxy purchase = (PurchaseProxy) owned[0];
		assertEquals("coins_100", purchase.getSKU());
		assertEquals("payload-1", purchase.getApplicationPayload());
		assertEquals(InappproductsModule.PURCHASE_STATE_PURCHASED, purchase.getState());
		assertEquals(bought.getString("orderId"), purchase.getOrderNumber());
		assertEquals(bought.getString("purchaseToken"), purchase.getPurchaseToken());
		assertEquals(bought.getLong("purchaseTime"), purchase.getTime().getTime());
		assertFalse(purchase.getSignature().isEmpty());

		store.setBillingSupported("subs", InappproductsModule.RESULT_BILLING_UNAVAILABLE);
		List<KrollDict> received = listen(module, "receivedPurchases");
		module.getPurchases();
		assertEquals(InappproductsModule.RESULT_BILLING_UNAVAILABLE, received.get(0).get("errorCode"));
	}

	@Test
	public void consumeRemovesTheOwnedPurchaseOnce() {
		InappproductsModule module = PlayDevice.connect(new InappproductsModule());
		store.recordPurchase("coins_100", "");
		PurchaseProxy purchase = (PurchaseProxy) purchases(module)[0];
		List<KrollDict> consumed = listen(module, "purchaseConsumed");

		purchase.consume();
		assertSame(purchase, consumed.get(0).get("purchase"));
		assertFalse(consumed.get(0).containsKey("errorCode"));
		assertEquals(0, purchases(module).length);

		purchase.consume();
		assertEquals(InappproductsModule.RESULT_ITEM_NOT_OWNED, consumed.get(1).get("errorCode"));
	}

	@Test
	public void purchaseEndsUnpaidUnlessTheBuyerPays() {
		// The buy is started for a result from the launched root activity, and completePurchase
		// reads it back from there.
		Activity root = Robolectric.buildActivity(LeitstellenspielActivity.class).setup().get();
		InappproductsModule module = PlayDevice.connect(new InappproductsModule());
		ProductProxy coins = (ProductProxy) products(module, "coins_100")[0];
		List<KrollDict> updates = listen(module, "purchaseUpdate");
		HashMap<String, Object> args = new HashMap<>();
		args.put("applicationPayload", "payload-2");

		coins.purchase(args);
		assertTrue(PlayDevice.completePurchase(root, store));
		assertEquals(InappproductsModule.RESULT_USER_CANCELED, updates.get(0).get("errorCode"));
		assertEquals(0, purchases(module).length);

		store.setBuyerPays(true);
		coins.purchase(args);
		assertTrue(PlayDevice.completePurchase(root, store));
		PurchaseProxy purchase = (PurchaseProxy) updates.get(1).get("purchase");
		assertEquals("coins_100", purchase.getSKU());
		assertEquals("payload-2", purchase.getApplicationPayload());
		assertEquals(purchase.getPurchaseToken(), ((PurchaseProxy) purchases(module)[0]).getPurchaseToken());
	}

	@Test
	public void purchaseOfAnUnknownOrOwnedProductStartsNoActivity() throws Exception {
		Activity root = Robolectric.buildActivity(LeitstellenspielActivity.class).setup().get();
		InappproductsModule module = PlayDevice.connect(new InappproductsModule());
		List<KrollDict> updates = listen(module, "purchaseUpdate");

		// A proxy built from JSON for a SKU outside the catalogue makes getBuyIntent answer
		// ITEM_UNAVAILABLE. The already recorded "coins_100" gives ITEM_ALREADY_OWNED. Neither
		// starts an activity, so completePurchase has nothing to run.
		new ProductProxy(module, "{\"productId\":\"gone\",\"type\":\"inapp\",\"price\":\"1 EUR\"}").purchase(new HashMap());
		store.recordPurchase("coins_100", "");
		((ProductProxy) products(module, "coins_100")[0]).purchase(new HashMap());

		assertEquals(InappproductsModule.RESULT_ITEM_UNAVAILABLE, updates.get(0).get("errorCode"));
		assertEquals(InappproductsModule.RESULT_ITEM_ALREADY_OWNED, updates.get(1).get("errorCode"));
		assertFalse(PlayDevice.completePurchase(root, store));
	}
}
