/*
 * Wraps one purchase record from the billing service for JavaScript, built from the purchase JSON
 * and its signature. consume runs a background task that asks the module's BillingService to
 * consume the purchase token. That task always reports back through a purchaseConsumed event.
 */
package com.telvevia.inappproducts;

import android.os.AsyncTask;
import android.os.RemoteException;

import java.util.Date;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseProxy extends KrollProxy {
	private String productId;
	int purchaseState;
	Long purchaseTime;
	InappproductsModule module;
	private String orderId;
	private String purchaseToken;
	private String developerPayload;
	private String signature;
	
	/**
	 * orderId, purchaseState, purchaseTime, productId and purchaseToken are required, and
	 * getString or getInt throws JSONException when one is absent. developerPayload stays null if
	 * missing.
	 */
	public PurchaseProxy(InappproductsModule module, String json, String signature) throws JSONException {
		this.module = module;
		JSONObject obj = new JSONObject(json);			
		
		orderId = obj.getString("orderId");			
		purchaseState = obj.getInt("purchaseState");
		purchaseTime = obj.getLong("purchaseTime");
		productId = obj.getString("productId");
		if (obj.has("developerPayload"))
			developerPayload = obj.getString("developerPayload");
		purchaseToken = obj.getString("purchaseToken");
		
		this.signature = signature;
    }
		
	public int getState() {
		return purchaseState;
	}
	
	public String getOrderNumber() {
		return orderId;
	}
	
	public String getPurchaseToken() {
		return purchaseToken;
	}
	
	public String getApplicationPayload() {
		return developerPayload;
	}
	
	public Date getTime() {
		// purchaseTime is used as milliseconds since the epoch, which is what the Date constructor
		// takes.
		return new Date(purchaseTime);
	}
	
	public int getQuantity() {
		// Quantity is always one
		return 1;
	}
	
	public String getSKU() {
		return productId;
	}
	
	public String getSignature() {
		return signature;
	}
	
	public Object[] downloads() {
		// No downloadable content
		return new Object[0];
	}
	
	public void consume() {
		// Each call starts a new task, so consuming twice sends two requests and fires two events.
		new ConsumeTask().execute();
	}
	
	private class ConsumeTask extends AsyncTask<Void, Integer, Void> {
		@Override
	    protected Void doInBackground(Void... params) {
	    	KrollDict jsEvent = new KrollDict();
	    	// The event includes this proxy so listeners can tell which purchase the result
	    	// belongs to.
	    	jsEvent.put("purchase", PurchaseProxy.this);
	    	int responseCode;
	    	
	    	// Consume this product!
			try {
				responseCode = module.getBillingService().consumePurchase(purchaseToken);
			} catch (RemoteException e) {
				e.printStackTrace();
				responseCode = InappproductsModule.RESULT_EXCEPTION;
				jsEvent.put("errorMessage", e.getMessage());
			}
			
			// errorCode is set only on failure; a RemoteException yields RESULT_EXCEPTION plus the
			// exception message.
			if (responseCode != InappproductsModule.RESULT_OK)
				jsEvent.put("errorCode", responseCode);
	    	
	    	// Call back
	    	module.fireEvent("purchaseConsumed", jsEvent);
	    	return null;
		}
	}
	
	public void complete() {
		// No-op on Android
	}
}
