// Test-only part of the Google Play Billing stand-in (no such class in the real library): the store's products and purchases.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store behind the BillingClient stand-in. It starts empty, so the app sees no products and
 * no purchases. Only a test adds a product (addProduct); buying it through launchBillingFlow
 * then records a purchase whose originalJson and signature the server will not accept.
 * Test-only: app code never calls this class. Tests call clear() before each run, as the store is
 * static.
 */
public final class TestStore {
    private static final Map<String, String> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    private TestStore() {
    }

    /** Test-only: offers a one-time product with the given display price, e.g. "5,90 €". */
    public static synchronized void addProduct(String productId, String formattedPrice) {
        products.put(productId, formattedPrice);
    }

    /** Test-only: removes all products and purchases. */
    public static synchronized void clear() {
        products.clear();
        purchases.clear();
    }

    static synchronized ProductDetails findProduct(String productId) {
        String price = products.get(productId);
        return price == null ? null : new ProductDetails(productId, price);
    }

    static synchronized Purchase findPurchase(String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }

    static synchronized Purchase findPurchaseByToken(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    static synchronized List<Purchase> getPurchases() {
        return new ArrayList<>(purchases);
    }

    static synchronized Purchase buy(String productId, String packageName) {
        String token = UUID.randomUUID().toString();
        String json = "{\"orderId\":" + JSONObject.quote("TEST." + token)
                + ",\"packageName\":" + JSONObject.quote(packageName)
                + ",\"productId\":" + JSONObject.quote(productId)
                + ",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"purchaseToken\":" + JSONObject.quote(token)
                + ",\"acknowledged\":false}";
        Purchase purchase = new Purchase(productId, token, json, "unsigned-test-purchase");
        purchases.add(purchase);
        return purchase;
    }
}
