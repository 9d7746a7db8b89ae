/*
 * Exposes Play Store in-app billing to JavaScript as a module whose state is not ready, ready or
 * not supported. The constructor binds a BillingService, which reports back through onBillingReady
 * and onBillingDisconnected. Each state change becomes a stateChange event that is queued until a
 * listener exists. The API methods first check for the ready state, then query the service for
 * support, products or purchases, and answer mostly through events. Purchases started by
 * ProductProxy come back through onResult, and ProductQueryTask fetches product details on a
 * worker thread.
 */
package com.telvevia.inappproducts;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.json.JSONException;

public class InappproductsModule extends KrollModule implements TiActivityResultHandler {
	private static final boolean LOG_DEBUG = TiConfig.LOGD;    
    public static final String LOG_TAG = "In-App Products Module";
    
    /**
     * Holds one of the STATE_ constants; only onBillingReady sets READY, and the API methods
     * refuse to run in any other state.
     */
    private int state;
    private BillingService billingService;
    /**
     * Only the most recent product query is kept, so cancelProductRequest affects only that one.
     */
    private ProductQueryTask productQueryTask;
  
	// Events
    private ArrayList<KrollDict> pendingEvents = new ArrayList<KrollDict>();    
    private static final String STATE_CHANGE_EVENT = "stateChange";

    // Enums
    // states
    public static final int STATE_NOT_READY = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_NOT_SUPPORTED = 2;
    
    // error codes
    public static final int RESULT_EXCEPTION = -1;
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;    
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    
    // supported
    public static final int SUPPORT_STATUS_ERROR = -1;
    public static final int SUPPORT_STATUS_NONE = 0;
    public static final int SUPPORT_STATUS_ONE_TIME = 1;
    public static final int SUPPORT_STATUS_SUBSCRIPTION = 2;
    public static final int SUPPORT_STATUS_ALL = 3;
    
    // Other constants
    public static final String ITEM_TYPE_ONE_TIME = "inapp";
    public static final String ITEM_TYPE_SUBSCRIPTION = "subs";
    
    // Billing intent actions
    public static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";
    public static final String REQUEST_ID = "request_id";
    public static final String RESPONSE_CODE = "response_code";
    
    // Purchase states
    public static final int PURCHASE_STATE_PURCHASED = 0;
    public static final int PURCHASE_STATE_CANCELED = 1;
    public static final int PURCHASE_STATE_REFUNDED = 2;
    
    // Verification results
    public static final int SIGNATURE_VERIFIED = 0;
    public static final int NULL_DATA = 1;
    public static final int SIGNATURE_ERROR = 2;
    public static final int UNKNOWN_NONCE = 3;
    public static final int PUBLIC_KEY_NULL = 4;
    
    public InappproductsModule() {
    	// On an emulator build the module marks itself unsupported and skips binding, so
    	// billingService stays null.
    	if (isSimulator()) {
    		Log.e(LOG_TAG, "***********************************");
            Log.e(LOG_TAG, "*** This module will not work   ***");
            Log.e(LOG_TAG, "*** in the simulator!           ***");
            Log.e(LOG_TAG, "***                             ***");
            Log.e(LOG_TAG, "*** Please run your tests on    ***");
            Log.e(LOG_TAG, "*** an actual device!           ***");
            Log.e(LOG_TAG, "***********************************");
            
    		state = STATE_NOT_SUPPORTED;
    		// No listener can exist yet during construction, so this event goes into
    		// pendingEvents.
    		sendStateEvent(null, null);
    		return;
    	}    	
    	
    	// Try to automatically start the billing service
    	state = STATE_NOT_READY;
    	billingService = new BillingService(this, TiApplication.getInstance().getApplicationContext());
        // Binding is asynchronous: true only means the bind started, and the ready state arrives
        // later through onBillingReady.
        if (!billingService.bindBillingService())
        	sendStateEvent(RESULT_EXCEPTION, "Automatic start of billing service failed.");
    }
    
    public int getState() {
    	return state;
    }
    
    /**
     * Builds a stateChange payload with the current state, plus the error code and optional
     * message only when a code is given. For example, a failed bind yields state 0 with errorCode
     * -1 and the start failure message.
     */
    private void sendStateEvent(Integer errorCode, String errorMessage) {
		KrollDict jsEvent = new KrollDict();
	 	jsEvent.put("state", state);
	 	
	 	if (errorCode != null) {
	 		jsEvent.put("errorCode", errorCode);
	 		if (errorMessage != null)
	 			jsEvent.put("errorMessage", errorMessage);
	 	}
	 	
	 	// Queue the event until a listener is registered
		if (hasListeners(STATE_CHANGE_EVENT))
			fireEvent(STATE_CHANGE_EVENT, jsEvent);
		else
			pendingEvents.add(jsEvent);
	}
    
    private boolean isSimulator() {
		// Treats any product name containing sdk as an emulator.
		return Build.PRODUCT.contains("sdk");
	}
    
    public void onBillingReady() {
    	state = STATE_READY;
    	sendStateEvent(null, null);
    }
    
    public void onBillingDisconnected() {
    	state = STATE_NOT_READY;
    	// Disconnection is reported as an error event with RESULT_EXCEPTION, and the state returns
    	// to not ready.
    	sendStateEvent(RESULT_EXCEPTION, "Billing service disconnected.");        	
    }

    @Override
	public void listenerAdded(String type, int count, KrollProxy proxy) {
	 	// Queued events are delivered in the order they were raised once a stateChange listener is
	 	// added; the queue is then cleared, so later listeners get none of them.
	 	if (type.equals(STATE_CHANGE_EVENT)) {
	 		// Deliver all queued state events
	 		for (KrollDict jsEvent : pendingEvents) {
	 			fireEvent(STATE_CHANGE_EVENT, jsEvent);
	 		}
	 		
	 		pendingEvents.clear();
	 	}
	}

    public BillingService getBillingService() {
    	return billingService;
    }
    
    /*
     * HELPER
     */
    public String[] toStringArray(Object[] objects) {
    	// Every element must be a String, since a non-String element makes the cast throw
    	// ClassCastException.
    	String[] strings = new String[objects.length];
    	for (int i = 0; i < objects.length; i++)
    		strings[i] = (String)objects[i];
    	return strings;
    }
    
    /*
     * API
     */
    public int getSupportStatus() {
    	// Returns SUPPORT_STATUS_ERROR without querying when billing is not connected.
    	if (state != STATE_READY) {
    		Log.w(LOG_TAG, "Called getSupportStatus while module is not ready.");
    		return SUPPORT_STATUS_ERROR;
    	}
    	
    	int status;
    	try {
    		int oneTimeResult = billingService.isBillingSupported(ITEM_TYPE_ONE_TIME); 
    		int subscriptionResult = billingService.isBillingSupported(ITEM_TYPE_SUBSCRIPTION);
    		// The status is a sum of flags: one-time support adds 1 and subscriptions add 2. For
    		// example, one-time OK with subscriptions BILLING_UNAVAILABLE gives 1, both OK give 3
    		// (SUPPORT_STATUS_ALL), and neither gives 0.
    		status = SUPPORT_STATUS_NONE; 
    		if (oneTimeResult == RESULT_OK)
				status += SUPPORT_STATUS_ONE_TIME;
			else if (oneTimeResult != RESULT_BILLING_UNAVAILABLE) {
				// Any code other than OK or BILLING_UNAVAILABLE aborts the whole check with an
				// error, even if the other type is supported.
				Log.w(LOG_TAG, "Checking for one-time billing support failed with error code" + oneTimeResult);
				return SUPPORT_STATUS_ERROR;
			}
    		
    		if (subscriptionResult == RESULT_OK)
    			status += SUPPORT_STATUS_SUBSCRIPTION;
    		else if (subscriptionResult != RESULT_BILLING_UNAVAILABLE) {
    			Log.w(LOG_TAG, "Checking for subscription billing support failed with error code" + subscriptionResult);
    			return SUPPORT_STATUS_ERROR;
    		}
    		
		} catch (RemoteException e) {
			Log.w(LOG_TAG, "Exception while executing getSupportStatus", e);
			status = SUPPORT_STATUS_ERROR;
		}
		
		return status;
    }
    
    /**
     * Returns true once the background query has started; the products arrive later in a
     * receivedProducts event.
     */
    public boolean getProducts(HashMap args) {
    	if (state != STATE_READY) {
    		Log.w(LOG_TAG, "Called getProducts while module is not ready.");
    		return false;
    	}
    	    	
    	// Only the presence of the SKUs key is checked here; its value is converted inside the
    	// background task.
    	if (!args.containsKey("SKUs")) {
    		Log.e(LOG_TAG, "SKUs is a mandatory parameter of getProducts.");
    		return false;	
    	}
    	
    	productQueryTask = new ProductQueryTask();
    	// execute runs doInBackground on a worker thread, with the args map as its only element.
    	productQueryTask.execute(args);
    	return true;
    }
    
    public void cancelProductRequest() {
    	// Cancelling with false lets a running query finish but suppresses its receivedProducts
    	// event, because the task checks isCancelled before firing.
    	if (productQueryTask != null)
    		productQueryTask.cancel(false);
    }
    
    /**
     * Fetches owned one-time items and subscriptions on the calling thread and reports them in one
     * receivedPurchases event. Returns true whenever the module was ready, even if the event
     * carries an error.
     */
    public boolean getPurchases() {
    	if (state != STATE_READY) {
    		Log.w(LOG_TAG, "Called getPurchases while module is not ready.");
    		return false;
    	}
    	
    	KrollDict jsEvent = new KrollDict();
    	
    	try {
    		// Create our purchase object!
    		String[] purchaseTypes = {ITEM_TYPE_ONE_TIME, ITEM_TYPE_SUBSCRIPTION};
    		ArrayList<PurchaseProxy> purchases = new ArrayList<PurchaseProxy>();
    		
    		for (String purchaseType : purchaseTypes) {
    			Bundle activeProducts = billingService.getPurchases(purchaseType);
    			// result is overwritten for each type, so it holds the last code read. A non-OK
    			// code stops the loop, but purchases already collected from earlier types are
    			// still sent.
    			int responseCode = activeProducts.getInt("RESPONSE_CODE");
    			jsEvent.put("result", responseCode);
    			if (responseCode != RESULT_OK) {
    				jsEvent.put("errorCode", responseCode);
    				break;
    			}
    			
    			ArrayList<String> activeProductsAsJSONStrings = activeProducts.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> activeProductsSignatures = activeProducts.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                
                // Data and signature lists are paired by index. A purchase whose JSON fails to
                // parse is left out and marks the event with RESULT_EXCEPTION, while the rest are
                // still added.
                for (int i = 0; i < activeProductsAsJSONStrings.size(); i++) {
                	try {
						PurchaseProxy purchase = new PurchaseProxy(this, activeProductsAsJSONStrings.get(i), activeProductsSignatures.get(i));
						purchases.add(purchase);
					} catch (JSONException e) {
						e.printStackTrace();
                    	jsEvent.put("errorCode", RESULT_EXCEPTION);
                    	jsEvent.put("errorMessage", e.getMessage());
					}
                }
    		}
    		
    		// Purchases are sent even when errorCode is set, so listeners can get partial results
    		// together with the error.
    		jsEvent.put("purchases", purchases.toArray());
    		fireEvent("receivedPurchases", jsEvent);
    	} catch (RemoteException e) {
    		e.printStackTrace();
        	// A remote failure sends an error event that has no purchases entry.
        	jsEvent.put("errorCode", RESULT_EXCEPTION);
        	jsEvent.put("errorMessage", e.getMessage());
        	fireEvent("receivedPurchases", jsEvent);
    	}
    	return true;
    }
    
	/*
     * EVENT HANDLING
     */
	
	// Product request handling
	private class ProductQueryTask extends AsyncTask<HashMap, Integer, Void> {
		@Override
	    protected Void doInBackground(HashMap... args) {
	    	// Runs on a worker thread and reports only through the receivedProducts event.
	    	KrollDict jsEvent = new KrollDict();
	    	
	    	// Make native product IDs array    	
	    	HashMap params = args[0];
	    	// The SKUs value is read as an Object array of strings and becomes the ITEM_ID_LIST
	    	// bundle used for both item types.
	    	String[] jsProductIDs = toStringArray((Object[])params.get("SKUs"));
	        Bundle nativeProductIDs = new Bundle();
	    	nativeProductIDs.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(jsProductIDs))); 
			
			try {
				ArrayList<ProductProxy> jsProducts = new ArrayList<ProductProxy>();
				String[] purchaseTypes = {ITEM_TYPE_ONE_TIME, ITEM_TYPE_SUBSCRIPTION};
								
				for (String purchaseType : purchaseTypes) {
					// The same ID list is queried as one-time items and then as subscriptions, and
					// matches from both go into one product list.
					Bundle products = billingService.getSkuDetails(purchaseType, nativeProductIDs);
																						
					// Error handling
					int resultCode = products.getInt("RESPONSE_CODE");						
					// A non-OK code stops further queries, but products already gathered are still
					// sent along with the error code.
					if (resultCode != RESULT_OK) {
						jsEvent.put("errorCode", resultCode);
						break;
					}
					
					// Create native products list
					ArrayList<String> productsAsJSONStrings = products.getStringArrayList("DETAILS_LIST");
					if (productsAsJSONStrings != null) {
						for (String productAsJSONString : productsAsJSONStrings) {
							try {
								// Entries lacking productId, type or price throw in ProductProxy
								// and are skipped with a warning.
								jsProducts.add(new ProductProxy(InappproductsModule.this, productAsJSONString));
							} catch (JSONException e) {
								Log.w(LOG_TAG, "JSON exception while parsing product info: " + productAsJSONString);
							}
						}
					}
				}
				
				jsEvent.put("products", jsProducts.toArray());
				// invalid is always sent as an empty array, so IDs that matched nothing are not
				// reported.
				jsEvent.put("invalid", new Object[] {});
			} catch (RemoteException e) {
		    	// On a remote failure the event carries the error and no products entry.
		    	jsEvent.put("errorCode", RESULT_EXCEPTION);
		    	jsEvent.put("errorMessage", e.getMessage());
			}
	    	
			if (!isCancelled())
				fireEvent("receivedProducts", jsEvent);
			return null;
		}
	}
	
	
	// Passing on purchases
	public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Only request code 1001, the one ProductProxy.purchase launches with, is handled; other
		// codes are ignored.
		switch (requestCode) {
		case 1001:
			KrollDict jsEvent = new KrollDict();
			
			if (resultCode == Activity.RESULT_OK) {
				// A missing RESPONSE_CODE extra counts as OK.
				int responseCode = data.getIntExtra("RESPONSE_CODE", RESULT_OK);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					
				if (responseCode == RESULT_OK) {
					try {
						PurchaseProxy purchase = new PurchaseProxy(this, purchaseData, dataSignature);
						jsEvent.put("purchase", purchase);							
					} catch (JSONException e) {
						e.printStackTrace();
					 	jsEvent.put("errorCode", RESULT_EXCEPTION);
					 	jsEvent.put("errorMessage", e.getMessage());
					}
				} else {
					// Only USER_CANCELED adds the cancelled flag next to the error code.
					jsEvent.put("errorCode", responseCode);
					if (responseCode == RESULT_USER_CANCELED)
						jsEvent.put("cancelled", true);
				}
			} else {
				// Any activity result other than RESULT_OK is reported as USER_CANCELED, without
				// the cancelled flag.
				jsEvent.put("errorCode", RESULT_USER_CANCELED);
			}
				
			// Every handled result ends in exactly one purchaseUpdate event, carrying either a
			// purchase or an errorCode.
			fireEvent("purchaseUpdate", jsEvent);
			break;
		}
	}
	
	/**
	 * Launch errors produce no event for JavaScript.
	 */
	public void onError(Activity activity, int requestCode, Exception e) {
	}

	/*
     * MISC STUFF
     */
    public boolean getAutoCompletePurchase() {
		return true;
	}

    /*
     * Misc utils
     */
    public static void logDebug(String msg) {
        // Depends on the Titanium debug flag, which is read once when the class loads.
        if (LOG_DEBUG) {
            Log.d(LOG_TAG, msg);
        }
    }
}
