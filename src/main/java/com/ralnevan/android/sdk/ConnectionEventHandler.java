/*
 * Passes XMPP connection events on to the service. A successful connect is forwarded to the
 * registration manager when one exists. A connection error whose message contains "401" sends the
 * user key registration again for each app the account store holds. Reconnects are ignored.
 */
package com.ralnevan.android.sdk;

import java.util.List;

class ConnectionEventHandler implements XmppManager.ConnectionCallback {

    final MainService service;

    ConnectionEventHandler(MainService service) {
        this.service = service;
    }

    @Override
    public void onConnected() {
        if (service.registrationManager != null) { 
            service.registrationManager.onConnected();
        }
    }

    @Override
    public void onConnectionError(Exception e) {                
        String message = e.getMessage();
        if (message != null) {
            if (message.contains("401")) {
                // Auth exception
                List<AppRegistration> appRegistrations = service.accountStore.getApps();
                // With no stored apps there is nothing to re-register.
                if (appRegistrations == null) return;
                for (AppRegistration appReg: appRegistrations) {
                    String cpId = appReg.getCpId();
                    String userKey = appReg.getUserKey();
                    // The queue runs these after the re-registration that ConnectTask queued.
                    service.xmppManager.registerUserKey(cpId, userKey, service.deviceId, false, null, null);
                }
            }        
        }        
    }
        
    @Override
    public void onReconnected() {
    }

}
