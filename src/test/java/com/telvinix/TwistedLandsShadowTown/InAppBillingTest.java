package com.telvinix.TwistedLandsShadowTown;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.telvinix.sf.Game;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Takes product and state pairs, so an odd count throws on the missing state. States go in
	 * unquoted: orders("a", "0") gives {"orders":[{"productId":"a","purchaseState":0}]}, and
	 * "\"paid\"" becomes a JSON string.
	 */
	private static String orders(String... productAndState) {
		StringBuilder json = new StringBuilder("{\"orders\":[");
		for (int i = 0; i < productAndState.length; i += 2)
			json.append(i == 0 ? "" : ",").append("{\"productId\":\"").append(productAndState[i])
					.append("\",\"purchaseState\":").append(productAndState[i + 1]).append('}');
		return json.append("]}").toString();
	}

	/**
	 * A market response for one request id. The code is sent as the ordinal of the response code.
	 */
	private Intent response(long requestId, int code) {
		return new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
				.putExtra("response_code", code);
	}

	@Test
	public void unpaidPurchaseAndMarketBroadcastsReachTheEngine() throws Exception {
		// Binding the market's service intent returns the local MarketBillingService binder, so
		// every request it gets is logged under its tag.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", MarketBillingService.class.getName()),
				Robolectric.buildService(MarketBillingService.class).create().get().onBind(null));
		Game.play();
		assertTrue(InAppBilling.self().requestPurchase("sword"));
		// Lets the main looper run the bind and the queued requests.
		shadowOf(Looper.getMainLooper()).idle();

		app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
		// The stand-in's first request id; the error closes the request, so its repeat does nothing.
		app.sendBroadcast(response(1, MarketConstants.ResponseCode.RESULT_ERROR.ordinal()));
		app.sendBroadcast(response(1, MarketConstants.ResponseCode.RESULT_ERROR.ordinal()));
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", orders("shield", "1", "helmet", "2")).putExtra("inapp_signature", ""));
		shadowOf(Looper.getMainLooper()).idle();
		Game.sync();

		List<String> market = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MarketBillingService"))
			market.add(item.msg);
		// Order matters here: the support check, then the purchase, then the information request
		// that the notification triggers.
		assertEquals(asList("CHECK_BILLING_SUPPORTED from com.welberex.TwistedLands",
				"REQUEST_PURCHASE from com.welberex.TwistedLands",
				"GET_PURCHASE_INFORMATION from com.welberex.TwistedLands"), market);
		// Market states map to different engine codes. Shield goes from 1 to 0 and helmet from 2
		// to 3.
		assertEquals(asList("onPurchaseEvent(sword, 1)", "onPurchaseEvent(n1, 1)", "onPurchaseEvent(shield, 0)",
				"onPurchaseEvent(helmet, 3)"), Game.engine);
	}

	@Test
	public void purchaseStateParsing() throws Exception {
		Game.play();
		InAppBilling billing = InAppBilling.self();
		// Each line after the first must yield nothing: no orders key, text that is not JSON, and
		// a state that is not a number.
		billing.onPurchaseStateChanged(orders("a", "0", "b", "7"), null);
		billing.onPurchaseStateChanged("{}", null);
		billing.onPurchaseStateChanged("not json", null);
		billing.onPurchaseStateChanged(orders("c", "\"paid\""), null);
		Game.sync();
		// PURCHASED, then a state the market does not have; the rest are dropped.
		assertEquals(asList("onPurchaseEvent(a, 2)", "onPurchaseEvent(b, 1)"), Game.engine);
	}
}
