package com.ralnevan.asmack.a.a.a;

import com.ralnevan.asmack.com.a.a.a.c;
import com.ralnevan.asmack.org.apache.harmony.javax.security.auth.callback.CallbackHandler;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslClient;
import com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.SaslClientFactory;

import java.util.Map;

public class b implements SaslClientFactory {
	@Override
	public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
			Map<String, ?> props, CallbackHandler cbh)
			throws com.ralnevan.asmack.org.apache.harmony.javax.security.sasl.b {

		SaslClient sc = null;

		for (String mech : mechanisms) {
			if ("PLAIN".equals(mech)) {
				sc = new com.ralnevan.asmack.org.apache.a.a.a.a.a(authorizationId, cbh);
				break;
			}

			if ("DIGEST-MD5".equals(mech)) {
				sc = c.a(authorizationId, protocol, serverName, props,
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
