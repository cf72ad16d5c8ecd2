/*
 * STAND-IN for the billing service's purchase record: what NJs.consumeItem rebuilds from the
 * front end's item and token.
 */
package com.iap;

public class Purchase {
    public final String itemType;
    public final String sku;
    public final String token;

    public Purchase(String itemType, String sku, String token) {
        this.itemType = itemType;
        this.sku = sku;
        this.token = token;
    }
}
