package com.ralnevan.android.sdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The user key registration: sent as a request with the cp id, user key, device id and force
 * flag, and parsed from the server's reply by RegistrationIQProvider.
 */
class RegistrationResponse extends IQ {

    private String cpId;
    private String userKey;
    private String deviceId;
    private boolean force;

    private boolean registrationSuccessful;
    private int errorCode;
    private String errorMessage;

    public RegistrationResponse() {
        // parsed reply
    }

    public RegistrationResponse(String cpId, String userKey, String deviceId, boolean force) {
        this.cpId = cpId;
        this.userKey = userKey;
        this.deviceId = deviceId;
        this.force = force;
        setType(IQ.Type.SET);
    }

    @Override
    public String getChildElementXML() {
        final StringBuilder buf = new StringBuilder();
        buf.append("<registration xmlns=\"ralnevan:iq:registration\">");
        if (cpId != null) {
            buf.append("<cpId>").append(StringUtils.escapeForXML(cpId)).append("</cpId>");
            buf.append("<userKey>").append(StringUtils.escapeForXML(userKey)).append("</userKey>");
            buf.append("<deviceId>").append(StringUtils.escapeForXML(deviceId)).append("</deviceId>");
            buf.append("<force>").append(force).append("</force>");
        }
        return buf.append("</registration>").toString();
    }

    public void setRegistrationSuccessful(boolean registrationSuccessful) {
        this.registrationSuccessful = registrationSuccessful;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return registrationSuccessful;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getLongerMsg() {
        return errorMessage;
    }
}
