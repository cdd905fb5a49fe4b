package com.telvinix.TwistedLandsShadowTown;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
	private final class BillingServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			setMarketService(IMarketBillingService.Stub.asInterface(service));
			// asInterface returns null for a null binder, which marks billing unsupported.
			if(marketService == null) {
				setBillingSupported(false);
				return;
			}
			Bundle request = makeBillingRequestBundle("CHECK_BILLING_SUPPORTED");
			Bundle response;
			try {
				response = marketService.sendBillingRequest(request);
			}
			catch (RemoteException e) {
				setBillingSupported(false);
				return;
			}
			
			int responseCode = response.getInt("RESPONSE_CODE");
			// The reply code is compared with the ordinal of RESULT_OK, so the ResponseCode enum
			// order must match the service's integer codes.
			setBillingSupported(responseCode == MarketConstants.ResponseCode.RESULT_OK.ordinal());
		}

		public void onServiceDisconnected(ComponentName name) {
			setMarketService(null);
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static InAppBilling self = null;
	
	static {
		self = new InAppBilling();
	}

	/**
	 * These values are the type passed to the native onPurchaseEvent, so changing them changes
	 * what the native side receives.
	 */
	private final int PURCHASE_EVENT_CANCEL = 0;
	private final int PURCHASE_EVENT_ERROR = 1;
	private final int PURCHASE_EVENT_PURCHASE = 2;
	private final int PURCHASE_EVENT_REFUND = 3;

	private BillingServiceConnection connection;
	private boolean billingSupported = false;
	private IMarketBillingService marketService;
	private HashMap<String, ArrayList<Long>> itemsPurchaseRequests = new HashMap<String, ArrayList<Long>>();
	private boolean serviceAvailable = false;

	private InAppBilling() {
		
	}

	public static InAppBilling self() {
		return self;
	}

	public boolean isBillingSupported() {
		synchronized (this) {
			return billingSupported;
		}
	}

	public boolean isServiceAvailable() {
		synchronized (this) {
			return serviceAvailable;
		}
	}
	

	public boolean isServiceConnected() {
		synchronized (this) {
			return marketService != null;
		}
	}

	public void onInAppNotify(final String itemId) {
		if (!isServiceConnected()) {
			return;
		}

		Bundle request = makeBillingRequestBundle("GET_PURCHASE_INFORMATION");
		// Each purchase-information query carries a fresh random nonce.
		request.putLong("NONCE", RANDOM.nextLong());
		request.putStringArray("NOTIFY_IDS", new String[] { itemId });
		Bundle response;
		try {
			response = marketService.sendBillingRequest(request);
		}
		catch (RemoteException e) {
			postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
			return;
		}
		int responseCode = response.getInt("RESPONSE_CODE");
		if (responseCode != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
			postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
		}
		else {
			long requestId = response.getLong("REQUEST_ID");
			addRequest(itemId, requestId);
		}
	}

	public void onPurchaseStateChanged(String signedData, String signature) {
		// If parsing fails, the orders already handled keep their posted events and the rest are
		// dropped without notice.
		try {
			JSONObject jObject = new JSONObject(signedData);
			JSONArray jTransactionsArray = jObject.optJSONArray("orders");
			// A missing "orders" array gives zero iterations and no events.
			int numTransactions = jTransactionsArray != null ? jTransactionsArray.length() : 0;
			for (int i = 0; i < numTransactions; i++) {
				JSONObject jElement = jTransactionsArray.getJSONObject(i);
				int responseCode = jElement.getInt("purchaseState");
				MarketConstants.PurchaseState state = MarketConstants.PurchaseState.valueOf(responseCode);
				String itemId = jElement.getString("productId");
				if (state == MarketConstants.PurchaseState.PURCHASED) {
					postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_PURCHASE);
				}
				else if (state == MarketConstants.PurchaseState.REFUNDED) {
					postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_REFUND);
				}
				else if (state == MarketConstants.PurchaseState.CANCELED){
					postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_CANCEL);
				}
				else {
					// Purchase states other than purchased, refunded or canceled are reported to
					// the game as errors.
					postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);					
				}				
			}
		}
		catch (JSONException e) {
		}
	}

	public void onResponseCode(long requestId, int responseCodeIndex) {
		String itemId = getItemByRequestId(requestId);
		// Ids never recorded by addRequest are ignored.
		if (itemId != null) {
			// Any response, success or not, ends tracking of this request. RESULT_OK posts nothing
			// here because the purchase outcome comes through onPurchaseStateChanged.
			if (responseCodeIndex != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
				postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);				
			}
			removeRequest(itemId, requestId);
		}
	}

	public boolean requestPurchase(final String itemId) {
		// False means nothing was sent. True only means the request was queued, and its outcome
		// arrives later as purchase events.
		if (!isServiceAvailable() || !isServiceConnected() || !isBillingSupported()) {
			return false;
		}
		MainActivity.post(new Runnable() {
			public void run() {
				Bundle request = makeBillingRequestBundle("REQUEST_PURCHASE");
				request.putString("ITEM_ID", itemId);
				Bundle response;
				try {
					response = marketService.sendBillingRequest(request);
				}
				catch (RemoteException e) {
					postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
					return;
				}
				int responseCode = response.getInt("RESPONSE_CODE");
				if (responseCode != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
					postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
				}
				else {
					try {
						PendingIntent pintent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
						com.telvinix.sf.MainActivity.self().startIntentSender(pintent.getIntentSender(), new Intent(), 0, 0, 0);
					}
					catch (IntentSender.SendIntentException e) {										
						postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
						return;
					}

					// The id is recorded only after checkout launched, so a failed launch leaves
					// nothing tracked.
					long requestId = response.getLong("REQUEST_ID");
					addRequest(itemId, requestId);
				}
			}
		});
		return true;
	}

	public boolean sendPurchaseDelivered(final String itemId) {
		MainActivity.post(new Runnable() {
			
			public void run() {
				Bundle request = makeBillingRequestBundle("CONFIRM_NOTIFICATIONS");
				request.putStringArray("NOTIFY_IDS", new String[] { itemId });
				try {
					marketService.sendBillingRequest(request);
				}
				catch (RemoteException e) {
				}				
			}
		});		
		// Always true. The confirmation runs later, and a remote failure is ignored.
		return true;
	}

	public void setBillingSupported(boolean billingSupported) {
		synchronized (this) {
			this.billingSupported = billingSupported;
		}
	}

	public void setMarketService(IMarketBillingService marketService) {
		synchronized (this) {
			this.marketService = marketService;
		}
	}

	public void setServiceAvailable(boolean serviceAvailable) {
		synchronized (this) {
			this.serviceAvailable = serviceAvailable;
		}
	}

	private void addRequest(String itemId, Long requestId) {
		// One item may hold several outstanding request ids; a repeated id is logged and not added
		// twice.
		if (!itemsPurchaseRequests.containsKey(itemId)) {
			itemsPurchaseRequests.put(itemId, new ArrayList<Long>());
		}
		ArrayList<Long> requests = itemsPurchaseRequests.get(itemId);
		if (!requests.contains(requestId)) {
			requests.add(requestId);
		}
		else {
			Log.e("s14", "Duplicate requests. Item: " + itemId + "  request: " + requestId.toString());
		}
	}

	private String getItemByRequestId(Long requestId) {
		// The first item whose list holds the id wins.
		for (Map.Entry<String, ArrayList<Long>> item : itemsPurchaseRequests.entrySet()) {
			ArrayList<Long> requests = item.getValue();
			for (Long req : requests) {
				if (req.equals(requestId)) {
					return item.getKey();
				}
			}
		}
		return null;
	}

	private Bundle makeBillingRequestBundle(String functionName) {
		Bundle bundle = new Bundle();
		bundle.putString("BILLING_REQUEST", functionName);
		bundle.putInt("API_VERSION", 1);
		bundle.putString("PACKAGE_NAME", MainActivity.self().getPackageName());
		return bundle;
	}

	private void postPurchaseEventToGameThread(final String itemId, final int event) {
		// With no game thread, events are dropped rather than queued.
		if (MainActivity.gameThread != null) {
			MainActivity.gameThread.post(new Runnable() {
				public void run() {
					onPurchaseEvent(itemId, event);
				}
			});			
		}
	}

	private static native void onPurchaseEvent(String itemId, int type);

	private void removeRequest(String itemId, Long requestId) {
		if (itemsPurchaseRequests.containsKey(itemId)) {
			ArrayList<Long> requests = itemsPurchaseRequests.get(itemId);
			if (requests.contains(requestId)) {
				// requestId is a Long, so this calls remove(Object) and drops that id; an int
				// index would hit remove(int) and delete by position instead.
				requests.remove(requestId);
				return;
			}
		}
		Log.e("s14", "Request not found. Item: " + itemId + "  request: " + requestId.toString());
	}

	void onActivityStart() {
		// A new connection is made on each start, and onActivityStop unbinds that same object.
		connection = new BillingServiceConnection();
		boolean isAvailable = com.telvinix.sf.MainActivity.self().bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				connection, Context.BIND_AUTO_CREATE);
		// This reflects only the bind result; billingSupported is set later, in
		// onServiceConnected.
		setServiceAvailable(isAvailable);
		// This points the receiver at this instance, and onActivityStop clears it.
		BillingReceiver.billing = self();
	}

	void onActivityStop() {
		com.telvinix.sf.MainActivity.self().unbindService(connection);
		BillingReceiver.billing = null;
	}
}
