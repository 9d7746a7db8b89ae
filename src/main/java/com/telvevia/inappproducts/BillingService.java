/*
 * Holds the connection to the Play Store billing service and forwards the module's billing calls
 * to it. The module builds it with the application context, which attachBaseContext installs so
 * that bindService, unbindService and getPackageName work on an instance the system never created.
 * bindBillingService starts an asynchronous bind. onServiceConnected later stores the binder and
 * tells the module it is ready, and onServiceDisconnected clears it. The API methods go through
 * that binder, so they only work between those two callbacks, which the module tracks through its
 * state.
 */
package com.telvevia.inappproducts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class BillingService extends Service implements ServiceConnection {
    // Intent to bind to Google's billing service
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    
    private static final String LOG_TAG = "In-App Products Module";
    
    // Product API
	private com.android.vending.billing.IInAppBillingService billingBinder;

    // callback to the JavaScript module
    private InappproductsModule module;
    
    /**
     * Attaching the context here is what makes the Context methods used below work on an instance
     * created with new.
     */
    public BillingService(InappproductsModule module, Context context) {
    	this.module = module;
    	attachBaseContext(context);
	}
    
    public void onServiceConnected(ComponentName name, IBinder service) {
    	billingBinder = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
		// The binder is stored before the module is notified, so calls made from the ready handler
		// already reach it.
		module.onBillingReady();
    }

    public void onServiceDisconnected(ComponentName name) {
    	module.onBillingDisconnected();
    	billingBinder = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	
	/**
	 * Unbinding when nothing is bound raises IllegalArgumentException, which is swallowed so this
	 * can be called more than once.
	 */
	public void unbindBillingService() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// Service not registered
		}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        unbindBillingService();
    }
	
    public boolean bindBillingService() {
		boolean result = false;
		try {
			Intent serviceIntent = new Intent(BIND_ACTION);
			// Bind only to the Play Store's billing service
			serviceIntent.setPackage("com.android.vending");
			// A false result means the bind was not started, and the module reports that as a
			// failed start.
			result = bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
			if (!result)
				Log.e(LOG_TAG, "Market Billing Service could not be bound.");
			
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "Market Billing Service could not be bound. SecurityException: " + e);
		}
		return result;
    }
	
	/*
     * API
     */
	public int isBillingSupported(String type) throws RemoteException {
        // Each call passes the literal 3 first and this app's package name second, as the binder
        // interface takes them.
        return billingBinder.isBillingSupported(3, getPackageName(), type);
	}
		
	public Bundle getSkuDetails(String type, Bundle productIDs) throws RemoteException { 
		return billingBinder.getSkuDetails(3, getPackageName(), type, productIDs);
    }
		
	public Bundle getPurchases(String type) throws RemoteException {
		Bundle result = billingBinder.getPurchases(3, getPackageName(), type, null); 
		
		// The continuation token is ignored; further purchases are not fetched.
		if (result.containsKey("INAPP_CONTINUATION_TOKEN"))
			Log.w(LOG_TAG, "getTransactions returned continuation token!");
        
        return result;
    }
	
	public int consumePurchase(String purchaseToken) throws RemoteException {
		return billingBinder.consumePurchase(3, getPackageName(), purchaseToken);
	}
	
	public Bundle getBuyIntent(String productId, String type, String applicationPayload) throws RemoteException { 
		return billingBinder.getBuyIntent(3, getPackageName(), productId, type, applicationPayload);
	}
}
