// Stand-in for Google Play Billing's Purchase (not served by any registry): a purchase made in the test store.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;
    boolean acknowledged;

    Purchase(String productId, String purchaseToken, String originalJson, String signature) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /** Purchases of the test store are always complete. */
    public int getPurchaseState() {
        // Fixed here, while the real class reads the state from its JSON and can give PENDING.
        return PurchaseState.PURCHASED;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Not read from the JSON here.
     */
    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
