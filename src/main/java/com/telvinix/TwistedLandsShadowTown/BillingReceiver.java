package com.telvinix.TwistedLandsShadowTown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the market's billing broadcasts to InAppBilling while the activity is started (billing is
 * set in onStart and cleared in onStop).
 */
public class BillingReceiver extends BroadcastReceiver {
	static InAppBilling billing;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (billing == null)
			return;

		String action = intent.getAction();
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			billing.onInAppNotify(intent.getStringExtra("notification_id"));
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			billing.onResponseCode(intent.getLongExtra("request_id", -1),
					intent.getIntExtra("response_code", MarketConstants.ResponseCode.RESULT_ERROR.ordinal()));
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			billing.onPurchaseStateChanged(intent.getStringExtra("inapp_signed_data"),
					intent.getStringExtra("inapp_signature"));
		}
	}
}
