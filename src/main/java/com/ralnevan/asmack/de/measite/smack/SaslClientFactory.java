package com.ralnevan.asmack.de.measite.smack;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;

import java.util.Map;

public class SaslClientFactory implements javax.security.sasl.SaslClientFactory {
	@Override
	public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
			Map<String, ?> props, CallbackHandler cbh)
			throws javax.security.sasl.SaslException {

		SaslClient sc = null;

		for (String mech : mechanisms) {
			if ("PLAIN".equals(mech)) {
				sc = javax.security.sasl.Sasl.createSaslClient(new String[] { mech }, authorizationId, protocol, serverName, props, cbh);
				break;
			}

			if ("DIGEST-MD5".equals(mech)) {
				sc = javax.security.sasl.Sasl.createSaslClient(new String[] { mech }, authorizationId, protocol, serverName, props,
						cbh);
				break;
			}

		}

		return sc;
	}


	@Override
	public String[] getMechanismNames(Map<String, ?> props) {
		return new String[] { "PLAIN", "DIGEST-MD5" };
	}

}
