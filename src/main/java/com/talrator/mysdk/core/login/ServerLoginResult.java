package com.talrator.mysdk.core.login;

import com.talrator.mysdk.api.security.Verification;

import org.json.JSONObject;

/**
 * Answer of the login server to a vendor login: the player id it gave, the vendor's own
 * parameters and the signed verification data.
 */
public class ServerLoginResult {

    private final String talraTorPlayerID;
    private final JSONObject vendorParam;
    private final Verification verification;

    public ServerLoginResult(String talraTorPlayerID, JSONObject vendorParam, Verification verification) {
        this.talraTorPlayerID = talraTorPlayerID;
        this.vendorParam = vendorParam;
        this.verification = verification;
    }

    public String getTalraTorPlayerID() {
        return talraTorPlayerID;
    }

    public JSONObject getVendorParam() {
        return vendorParam;
    }

    public Verification getVerification() {
        return verification;
    }
}
