package com.ralnevan.asmack.a.a.a;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class a {

	public static SaslClient a(String[] mechanisms,
			String authorizationId, String protocol, String serverName,
			Map<String, ?> props, CallbackHandler cbh)
			throws javax.security.sasl.SaslException {

		if (mechanisms == null) {
			throw new NullPointerException("auth.33"); //$NON-NLS-1$
		}

		b factory = a().nextElement();
		String[] supportedNames = factory.getMechanismNames(null);
		boolean found = false;

		if (supportedNames != null) {
    		for (int j = 0; j < supportedNames.length; j++) {
    			for (int i = 0; i < mechanisms.length; i++) {
    				if (supportedNames[j].equals(mechanisms[i])) {
    					found = true;
    					break;
    				}
    			}
    		}
		}
		return found ? factory.createSaslClient(mechanisms, authorizationId, protocol, serverName, props, cbh) : null;
	}

	public static Enumeration<b> a() {
		Hashtable<b, Object> factories = new Hashtable<b, Object>();

		factories.put(new b(), new Object());

		return factories.keys();
	}

}
