/*
 * Wraps one product description returned by the billing service and lets JavaScript start buying
 * it. The constructor parses the JSON string; it requires productId, type and price and sets title
 * and description to N/A when they are missing. purchase asks the module's BillingService for a
 * buy intent. On success it launches PurchaseActivity with request code 1001, so the result
 * returns through InappproductsModule.onResult. Every other outcome is reported at once as a
 * purchaseUpdate event.
 */
package com.telvevia.inappproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiActivitySupport;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductProxy extends KrollProxy {
    private static String LOG_TAG = "In-App Products Module";
    
    InappproductsModule module;

	String title;
	String description;
	String price;
	String sku;
	String type;
		
	/**
	 * A missing required field throws JSONException, which the product query catches to skip this
	 * entry.
	 */
	public ProductProxy(InappproductsModule module, String json) throws JSONException {
		this.module = module;
		
		JSONObject obj = new JSONObject(json);
				
        if (obj.has("productId")) {
            sku = obj.getString("productId");
        } else {
        	throw new JSONException("Product ID missing.");
        }
        
        if (obj.has("type")) {
        	type = obj.getString("type");
        } else {
        	throw new JSONException("Type missing.");
        }
        
        if (obj.has("price")) {
        	price = obj.getString("price");
        } else {
        	throw new JSONException("Price missing.");
        }
        
        if (obj.has("title")) {
        	title = obj.getString("title");
        } else {
        	title = "N/A";
        }
        
        if (obj.has("description")) {
        	description = obj.getString("description");
        } else {
        	description = "N/A";
        }
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getPriceAsString() {
		return price;
	}
	
	public String getSKU() {
		return sku;
	}
	
	@SuppressWarnings("rawtypes")
	public void purchase(HashMap args) {
		// When there is no applicationPayload argument, an empty payload is sent.
		String applicationPayload;
		if (args.containsKey("applicationPayload"))
			applicationPayload = (String)args.get("applicationPayload");
		else
			applicationPayload = "";
		
		KrollDict jsEvent = new KrollDict();
		
		try {
            // The stored SKU and type are passed, so the buy intent uses the item type this
            // product was listed under.
            Bundle buyIntentBundle = module.getBillingService().getBuyIntent(sku, type, applicationPayload);
            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
            
            if (responseCode == InappproductsModule.RESULT_OK) {
				if (buyIntentBundle.containsKey("BUY_INTENT")) {				
					TiApplication app = TiApplication.getInstance();
					Activity activity = app.getCurrentActivity();
					
					// The whole buy bundle, including BUY_INTENT, is copied into the extras for
					// PurchaseActivity.
					Intent intent = new Intent(activity, PurchaseActivity.class);									
					intent.putExtras(buyIntentBundle);
					// The current activity must implement TiActivitySupport, and passing the
					// module as handler routes the result to its onResult.
					TiActivitySupport support = (TiActivitySupport) activity;
					support.launchActivityForResult(intent, 1001, module);
					
					// Returning here means no purchaseUpdate is fired now; it comes from onResult
					// when the activity finishes.
					return;
				} else {
					// The native API returned RESULT_OK, but no BUY_INTENT.
					Log.w(LOG_TAG, "Native SDK returned no buy intent; trying to buy product already owned?");
                	jsEvent.put("errorCode", InappproductsModule.RESULT_DEVELOPER_ERROR);
				}
			} else {
            	jsEvent.put("errorCode", responseCode);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
           	jsEvent.put("errorCode", InappproductsModule.RESULT_EXCEPTION);
           	jsEvent.put("errorMessage", e.getMessage());
		}
		
		module.fireEvent("purchaseUpdate", jsEvent);
	}
}
