// Stand-in for Google Play's in-app billing service on the device (not to be had here): a Binder
// that answers BillingService's calls from its own state. Its caller fills the catalogue, as a
// store's console would. It answers unpaid: nothing is owned and its buy screen ends without
// payment, until a test's own call records a purchase or sets the buyer to pay.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
	// Response codes of the billing API
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
		ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
	private static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

	private static final class Owned {
		final String sku, json, signature;

		Owned(String sku, String json, String signature) {
			this.sku = sku;
			this.json = json;
			this.signature = signature;
		}
	}

	private final Context context;
	private final KeyPair signingKey;
	private final Map<String, Map<String, Object>> catalogue = new LinkedHashMap<>();
	private final Map<String, Integer> supportAnswers = new HashMap<>();
	private final Map<String, Owned> ownedByToken = new LinkedHashMap<>();
	private boolean buyerPays;
	private int orders;

	public InAppBillingStandIn(Context context) {
		this.context = context;
		try {
			signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		supportAnswers.put("inapp", OK);
		supportAnswers.put("subs", OK);
	}

	public synchronized void addProduct(String sku, String type, String price, String title, String description) {
		Map<String, Object> product = new LinkedHashMap<>();
		product.put("productId", sku);
		product.put("type", type);
		product.put("price", price);
		product.put("title", title);
		product.put("description", description);
		catalogue.put(sku, product);
	}

	/** What isBillingSupported answers for the type; the calls on that type answer it too. */
	public synchronized void setBillingSupported(String type, int responseCode) {
		supportAnswers.put(type, responseCode);
	}

	public synchronized void setBuyerPays(boolean pays) {
		buyerPays = pays;
	}

	/** Records a paid purchase of a catalogue product and gives its purchase data. */
	public synchronized String recordPurchase(String sku, String developerPayload) {
		return record(sku, developerPayload).json;
	}

	/** The buy screen's answer to a BUY_INTENT of this store: the result it comes back with. */
	public synchronized ActivityResult answerBuyScreen(Intent buyScreen) {
		Intent data = new Intent();
		if (!buyerPays)
			return new ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", USER_CANCELED));
		Owned purchase = record(buyScreen.getStringExtra("sku"), buyScreen.getStringExtra("developerPayload"));
		data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase.json)
			.putExtra("INAPP_DATA_SIGNATURE", purchase.signature);
		return new ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return supportAnswers.getOrDefault(type, BILLING_UNAVAILABLE);
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = answer(apiVersion, packageName, type);
		if (answer.getInt("RESPONSE_CODE") != OK)
			return answer;
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			Map<String, Object> product = catalogue.get(sku);
			// Each detail carries only the five catalogue fields, whereas the Play service's SKU
			// details also include fields such as price_amount_micros and price_currency_code.
			if (product != null && type.equals(product.get("type")))
				details.add(new JSONObject(product).toString());
		}
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = answer(apiVersion, packageName, type);
		if (answer.getInt("RESPONSE_CODE") != OK)
			return answer;
		Map<String, Object> product = catalogue.get(sku);
		if (product == null || !type.equals(product.get("type"))) {
			answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
		} else if (ownedByToken.values().stream().anyMatch(owned -> owned.sku.equals(sku))) {
			answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
		} else {
			Intent buyScreen = new Intent(BUY_ACTION).setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = answer(apiVersion, packageName, type);
		if (answer.getInt("RESPONSE_CODE") != OK)
			return answer;
		ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
		for (Owned owned : ownedByToken.values()) {
			if (type.equals(catalogue.get(owned.sku).get("type"))) {
				data.add(owned.json);
				signatures.add(owned.signature);
			}
		}
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return ownedByToken.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	private Owned record(String sku, String developerPayload) {
		Map<String, Object> purchase = new LinkedHashMap<>();
		purchase.put("orderId", String.format("GPA.%04d", ++orders));
		purchase.put("packageName", context.getPackageName());
		purchase.put("productId", sku);
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", 0);
		purchase.put("developerPayload", developerPayload);
		String token = UUID.randomUUID().toString();
		purchase.put("purchaseToken", token);
		String json = new JSONObject(purchase).toString();
		Owned owned = new Owned(sku, json, sign(json));
		ownedByToken.put(token, owned);
		return owned;
	}

	private Bundle answer(int apiVersion, String packageName, String type) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
		return answer;
	}

	/**
	 * Signs with a key pair made for each instance rather than the app's Google Play license key,
	 * so these signatures verify only against this instance's public key.
	 */
	private String sign(String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(signingKey.getPrivate());
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
