// Stand-in for Google Play Billing's BillingClient (not served by any registry): answers from the empty TestStore, so nothing is paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to TestStore instead of the store's billing service. Without a product added by a test,
 * product queries find nothing and purchase queries return none. Every callback is delivered on
 * the main looper.
 */
public class BillingClient {
    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * This always succeeds at once and never calls onBillingServiceDisconnected, unlike the real
     * client, which must first bind to the Play service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** Answers ITEM_ALREADY_OWNED when a queried product is already bought. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = ready && ProductType.INAPP.equals(product.productType)
                    ? TestStore.findProduct(product.productId) : null;
            if (details == null) {
                continue;
            }
            if (TestStore.findPurchase(product.productId) != null) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
                found.clear();
                break;
            }
            found.add(details);
        }
        BillingResult billingResult = result(code);
        main.post(() -> responseListener.onProductDetailsResponse(billingResult, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = ready && ProductType.INAPP.equals(params.productType)
                ? TestStore.getPurchases() : new ArrayList<>();
        BillingResult billingResult = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        main.post(() -> responseListener.onQueryPurchasesResponse(billingResult, purchases));
    }

    /** Buys the first product at once: the purchase reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (params.productDetailsParamsList.isEmpty() || params.productDetailsParamsList.get(0).productDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR);
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (TestStore.findProduct(productId) == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        if (TestStore.findPurchase(productId) != null) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        Purchase purchase = TestStore.buy(productId, packageName);
        if (listener != null) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = ready ? TestStore.findPurchaseByToken(params.purchaseToken) : null;
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        BillingResult billingResult = result(!ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(billingResult));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Test store response " + code);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignored, as this store never makes pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Accepts a null listener, where the real build() throws without one.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Only a subset of the library's codes, with the same values.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /**
     * Only INAPP, as the real class also has SUBS.
     */
    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }
}
