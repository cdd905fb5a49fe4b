package com.telvinix.TwistedLandsShadowTown;

/**
 * The market billing service's codes (billing API version 1), which it sends as ordinals.
 */
public class MarketConstants {
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Null for a state the market did not have in version 1.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length)
				return null;
			return values[index];
		}
	}
}
