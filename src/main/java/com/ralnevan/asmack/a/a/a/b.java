package com.ralnevan.asmack.a.a.a;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;

import java.util.Map;

public class b implements SaslClientFactory {
	@Override
	public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
			Map<String, ?> props, CallbackHandler cbh)
			throws javax.security.sasl.SaslException {

		SaslClient sc = null;

		for (String mech : mechanisms) {
			if ("PLAIN".equals(mech)) {
				sc = Sasl.createSaslClient(new String[] { mech }, authorizationId, protocol, serverName, props, cbh);
				break;
			}

			if ("DIGEST-MD5".equals(mech)) {
				sc = Sasl.createSaslClient(new String[] { mech }, authorizationId, protocol, serverName, props,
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
