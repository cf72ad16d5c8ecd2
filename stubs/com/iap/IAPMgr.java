/*
 * STAND-IN for the in-app billing service, which is not rebuilt here. It always answers unpaid:
 * billing comes up, but no purchase is ever made, so nothing is owned and nothing is consumed.
 */
package com.iap;

import org.json.JSONObject;

import nem.game.NActivity;

public class IAPMgr {
    private static IAPMgr _inst;

    private String deviceReadyCB = "";
    private String iapDoneCB = "";

    public static IAPMgr instance() {
        if (_inst == null) _inst = new IAPMgr();
        return _inst;
    }

    public void setJSCallback(String deviceReady, String iapDone) {
        deviceReadyCB = deviceReady;
        iapDoneCB = iapDone;
    }

    public void initBilling(String publicKey) {
        NActivity.instance.callJS(deviceReadyCB);
    }

    /**
     * The front end hears {"item":item,"purchased":false}.
     */
    public void onPurchaseItem(String item) {
        try {
            JSONObject result = new JSONObject();
            result.put("item", item);
            result.put("purchased", false);
            NActivity.instance.callJS(iapDoneCB, result.toString());
        } catch (Exception e) { }
    }

    public void onConsumeItem(Purchase purchase) {
        NActivity.Log("Not owned, nothing to consume: " + purchase.sku);
    }
}
