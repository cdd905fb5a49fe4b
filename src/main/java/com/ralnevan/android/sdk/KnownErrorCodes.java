package com.ralnevan.android.sdk;

import java.util.ArrayList;

/**
 * Server error codes for which a user key registration is not retried.
 */
final class KnownErrorCodes extends ArrayList<Integer> {

	/**
	 * Errors with these codes are not retried; 2003 also marks the registration invalid.
	 */
	KnownErrorCodes() {
		super();
		add(1001);
		add(2001);
		add(2003);
		add(3001);
		add(4001);
		add(4002);
		add(4504);
	}

}
