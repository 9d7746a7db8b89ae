/*
 * Builds the store from system properties and launches the app. It prints what the launch set up,
 * then acts as the app's scripts would. Listeners on four module events print each event, and the
 * products that arrive are kept. After connecting, it asks for the support status, products and
 * purchases in turn, and tries to buy the first product received.
 */
package de.welsatra.leitstellenspiel;

import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandIn;
import com.telvevia.inappproducts.InappproductsModule;
import com.telvevia.inappproducts.PlayDevice;
import com.telvevia.inappproducts.ProductProxy;
import com.telvevia.inappproducts.PurchaseProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The example start (README): launches the app under Robolectric and prints what it set up, then
 * does the part of the app's hidden scripts against the in-app products module. Surefire runs it
 * only by name. The store's catalogue comes from -Dcatalogue (products split by ';', fields
 * SKU|type|price|title|description), the SKUs to ask for from -Dskus (split by ',').
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		InAppBillingStandIn store = PlayDevice.installStore(app, new InAppBillingStandIn(app));
		// Each product needs all five fields, because a shorter entry throws
		// ArrayIndexOutOfBoundsException at field[4].
		for (String product : System.getProperty("catalogue",
				"coins_100|inapp|0.99 EUR|100 Coins|A pile of coins;vip|subs|4.99 EUR|VIP|Monthly membership").split(";")) {
			String[] field = product.split("\\|");
			store.addProduct(field[0], field[1], field[2], field[3], field[4]);
		}
		String[] skus = System.getProperty("skus", "coins_100,vip").split(",");

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LeitstellenspielActivity root = Robolectric.buildActivity(LeitstellenspielActivity.class, launch).setup().get();
		ITiAppInfo info = TiApplication.getInstance().getAppInfo();
		System.out.println("App: " + info.getName() + " " + info.getId() + " " + info.getVersion()
			+ " (" + TiApplication.getInstance().getClass().getSimpleName() + ")");
		System.out.println("External modules: " + ((V8Runtime) KrollRuntime.getInstance()).getExternalModules());
		System.out.println("Custom modules: " + KrollModule.getCustomModuleInfoList());
		System.out.println("app.js read at launch: " + root.getAppScript().length() + " characters");

		// The scripts' part: require the module, listen to it, call it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Listeners are added before connect, so the prints include the state event that comes
		// with the first listener.
		InappproductsModule module = new InappproductsModule();
		List<ProductProxy> products = new ArrayList<>();
		for (String event : new String[] {"stateChange", "receivedProducts", "receivedPurchases", "purchaseUpdate"}) {
			module.addEventListener(event, data -> {
				System.out.println(event + ": " + describe(data));
				// Only receivedProducts carries "products", so the list fills from the products
				// answer that getProducts triggers.
				if (data.get("products") != null)
					for (Object product : (Object[]) data.get("products"))
						products.add((ProductProxy) product);
			});
		}
		PlayDevice.connect(module);
		System.out.println("getSupportStatus: " + module.getSupportStatus());
		HashMap<String, Object> request = new HashMap<>();
		request.put("SKUs", skus);
		module.getProducts(request);
		module.getPurchases();

		// Skipped when no requested SKU matched the catalogue. The store's buyer never pays here,
		// so the purchaseUpdate printed afterwards reports the cancel.
		if (!products.isEmpty()) {
			HashMap<String, Object> purchase = new HashMap<>();
			purchase.put("applicationPayload", "start");
			System.out.println("Buying " + products.get(0).getSKU() + " (the store's buyer does not pay)");
			products.get(0).purchase(purchase);
			PlayDevice.completePurchase(root, store);
		}
	}

	/**
	 * Recurses into maps and arrays so that nested event values print in full. Proxies print
	 * through their getters, and anything else, null included, goes through String.valueOf.
	 */
	private static String describe(Object value) {
		if (value instanceof Map)
			return ((Map<?, ?>) value).entrySet().stream().map(entry -> entry.getKey() + "=" + describe(entry.getValue()))
				.collect(Collectors.joining(", ", "{", "}"));
		if (value instanceof Object[])
			return Arrays.stream((Object[]) value).map(Start::describe).collect(Collectors.joining(", ", "[", "]"));
		if (value instanceof ProductProxy) {
			ProductProxy product = (ProductProxy) value;
			return "Product(" + product.getTitle() + ", " + product.getDescription() + ", "
				+ product.getPriceAsString() + ", " + product.getSKU() + ")";
		}
		if (value instanceof PurchaseProxy) {
			PurchaseProxy purchase = (PurchaseProxy) value;
			return "Purchase(" + purchase.getSKU() + ", state " + purchase.getState() + ", order " + purchase.getOrderNumber()
				+ ", token " + purchase.getPurchaseToken() + ", payload " + purchase.getApplicationPayload() + ", "
				+ purchase.getTime() + ", signature " + purchase.getSignature() + ")";
		}
		return String.valueOf(value);
	}
}
