package com.telvevia.inappproducts;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

/**
 * Started with the buy intent bundle as extras: shows the store's buy screen (the BUY_INTENT's
 * sender) and hands its result back as its own.
 */
public class PurchaseActivity extends Activity {
	private static final String LOG_TAG = "In-App Products Module";
	private static final int BUY_REQUEST = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			return; // recreated: the buy screen is already under way
		
		PendingIntent buyIntent = getIntent().getParcelableExtra("BUY_INTENT");
		try {
			startIntentSenderForResult(buyIntent.getIntentSender(), BUY_REQUEST, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(LOG_TAG, "The buy screen could not be started.", e);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}
}
