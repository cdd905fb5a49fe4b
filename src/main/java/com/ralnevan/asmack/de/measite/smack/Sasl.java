package com.ralnevan.asmack.de.measite.smack;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class Sasl {

	public static SaslClient createSaslClient(String[] mechanisms,
			String authorizationId, String protocol, String serverName,
			Map<String, ?> props, CallbackHandler cbh)
			throws javax.security.sasl.SaslException {

		if (mechanisms == null) {
			throw new NullPointerException("auth.33"); //$NON-NLS-1$
		}

		SaslClientFactory factory = getSaslClientFactories().nextElement();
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

	public static Enumeration<SaslClientFactory> getSaslClientFactories() {
		Hashtable<SaslClientFactory, Object> factories = new Hashtable<SaslClientFactory, Object>();

		factories.put(new SaslClientFactory(), new Object());

		return factories.keys();
	}

}
