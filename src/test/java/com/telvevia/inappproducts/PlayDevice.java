package com.telvevia.inappproducts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The device's part under Robolectric, for the tests and the start: the Play Store's billing
 * service that the module binds, and the activities that a buy goes through.
 */
public final class PlayDevice {
	public static <T extends InAppBillingStandIn> T installStore(Application app, T store) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
			new ComponentName("com.android.vending", InAppBillingStandIn.class.getName()), store);
		return store;
	}

	/** Binds the module's billing service, as the main looper does on a device. */
	public static InappproductsModule connect(InappproductsModule module) {
		shadowOf(Looper.getMainLooper()).idle();
		return module;
	}

	/**
	 * Runs the buy that the root activity started: PurchaseActivity, the store's buy screen, and
	 * PurchaseActivity's result back to the root activity. False when no activity was started.
	 */
	public static boolean completePurchase(Activity root, InAppBillingStandIn store) {
		IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
		if (started == null)
			return false;
		PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, started.intent).setup().get();
		ShadowActivity shadow = shadowOf(purchase);
		IntentForResult buyScreen = shadow.getNextStartedActivityForResult();
		ActivityResult answer = store.answerBuyScreen(buyScreen.intent);
		shadow.receiveResult(buyScreen.intent, answer.getResultCode(), answer.getResultData());
		shadowOf(root).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
		return true;
	}
}
