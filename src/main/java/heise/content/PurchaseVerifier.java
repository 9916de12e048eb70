/*
 * Runs one verification pass over Play Billing purchases. Each purchased product is acknowledged
 * if needed. It is then either settled locally from the issue's token state or sent to the server
 * through ContentManager, and the server's answer comes back as an OnPurchaseVerified event.
 * pendingPurchases holds the product ids still unresolved, and isSuccess is the AND of every
 * outcome. Each resolution calls fireOnPurchaseVerificationFinished, which unregisters from
 * EventBus and posts the final event once the map is empty. An instance registers on construction
 * and accepts exactly one call to verifyAll or verifyPurchase.
 */
package heise.content;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import heise.HeiseApplication;
import heise.model.VerifiablePurchase;
import heise.model.json.Issue;
import heise.utils.Event;
import heise.utils.Preferences;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class PurchaseVerifier {

    private final HeiseApplication application;
    private final Preferences preferences;
    private final ContentManager contentManager;
    private final DatabaseManager databaseManager;

    /**
     * Set by the first verifyAll or verifyPurchase call and never reset, so a second call on the
     * same instance throws.
     */
    private boolean isStarted = false;
    private HashMap<String, VerifiablePurchase> pendingPurchases = Maps.newHashMap();
    /**
     * Starts true and can only turn false, so a single failed product makes the final event report
     * failure.
     */
    private boolean isSuccess = true;

    public PurchaseVerifier(Context context) {
        application = (HeiseApplication) context.getApplicationContext();
        preferences = Preferences.getInstance(context);
        contentManager = ContentManager.getInstance(context);
        databaseManager = DatabaseManager.getInstance(context);

        Timber.d("Register EventBus");
        EventBus.getDefault().register(this);
    }

    public void verifyAll(BillingClient billing, boolean forceVerification) {
        if (isStarted) {
            throw new IllegalStateException("Verification process already started");
        }
        isStarted = true;

        // pendingPurchases is still empty at this point, so the finished event with false is
        // posted immediately.
        if (billing == null || !billing.isReady()) {
            Timber.w("BillingClient not ready - bailing out");
            fireOnPurchaseVerificationFinished(false);
            return;
        }

        queryInventory(billing, forceVerification);
    }

    private void queryInventory(BillingClient billing, boolean forceVerification) {
        billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(), (billingResult, purchases) -> {
            // Runs in the billing client's callback; a failed query ends the whole run with
            // failure.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Timber.d("Result query inventory abnormal - response code: %d\n%s",
                        billingResult.getResponseCode(),
                        billingResult.getDebugMessage());
                fireOnPurchaseVerificationFinished(false);
                return;
            }

            Timber.d("Query inventory successful");
            if (purchases.size() == 0) {
                // Having no purchases at all counts as success.
                fireOnPurchaseVerificationFinished(true);
                return;
            }

            // Only PURCHASED purchases become pending, expanded to one entry per product id.
            // uniqueIndex throws IllegalArgumentException if the same product id appears twice.
            pendingPurchases = Maps.newHashMap(FluentIterable.from(purchases)
                    .filter(p -> p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    .transformAndConcat(p -> Iterables.transform(p.getProducts(), sku ->
                            new VerifiablePurchase(sku, p.getOriginalJson(), p.getSignature())))
                    .uniqueIndex(VerifiablePurchase::getProductId));

            // Every purchase is passed on, but verifyPurchase returns early for those not in
            // PURCHASED state.
            for (Purchase details : purchases) {
                verifyPurchase(billing, details, forceVerification);
            }
        });
    }

    public void verifyPurchase(BillingClient billing, Purchase purchase) {
        if (isStarted) {
            throw new IllegalStateException("Verification process already started");
        }
        isStarted = true;

        // Each product of this single purchase becomes pending. Verification is not forced, so a
        // product whose issue already has a verified token resolves without a server call.
        pendingPurchases = Maps.newHashMap(FluentIterable.from(purchase.getProducts())
                .transform(p -> new VerifiablePurchase(p, purchase.getOriginalJson(), purchase.getSignature()))
                .uniqueIndex(VerifiablePurchase::getProductId));

        verifyPurchase(billing, purchase, false);
    }

    private void verifyPurchase(BillingClient billing, Purchase purchase, boolean forceVerification) {
        Timber.d("Verify purchase: %s -- state: %s",
                Joiner.on(", ").join(purchase.getProducts()),
                purchase.getPurchaseState());

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        // Per-product checks only start after the billing client has confirmed the
        // acknowledgement.
        if (purchase.isAcknowledged()) {
            verifyAcknowledgedPurchase(purchase, forceVerification);
        } else {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            billing.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Timber.d("Acknowledged purchase: %s", Joiner.on(", ").join(purchase.getProducts()));

                    verifyAcknowledgedPurchase(purchase, forceVerification);
                } else {
                    Timber.w("Failed to acknowledge purchase: %s", Joiner.on(", ").join(purchase.getProducts()));

                    // On acknowledgement failure, every product of the purchase is dropped from
                    // pending and the run is marked failed. The final event is only posted once
                    // all other pending products have resolved too.
                    for (String productId : purchase.getProducts()) {
                        pendingPurchases.remove(productId);
                    }

                    fireOnPurchaseVerificationFinished(false);
                }
            });
        }
    }

    private void verifyAcknowledgedPurchase(Purchase purchase, boolean forceVerification) {
        // verify each product contained in the purchase separately
        for (String productId : purchase.getProducts()) {
            verifyAcknowledgedPurchase(new VerifiablePurchase(productId,
                    purchase.getOriginalJson(), purchase.getSignature()), forceVerification);
        }
    }

    private void verifyAcknowledgedPurchase(VerifiablePurchase vp, boolean forceVerification) {
        // Each branch that skips the server removes the product from pending and reports success,
        // counting it as resolved.
        Issue affectedIssue = application.tryGetIssueByProductId(vp.getProductId());
        if (affectedIssue == null) {
            Timber.e("No issue associated with the given productId: %s", vp.getProductId());

            pendingPurchases.remove(vp.getProductId());
            fireOnPurchaseVerificationFinished(true);
        } else if (!forceVerification && affectedIssue.hasVerifiedToken()) {
            // do not verify - we know that we got a confirmation

            Timber.d("Skipping verification of %s: Issue has a verified token", vp.getProductId());

            pendingPurchases.remove(vp.getProductId());
            fireOnPurchaseVerificationFinished(true);
        } else if (affectedIssue.hasToken() && !preferences.hasAccount()) {
            Timber.d("Skipping verification of %s: Issue has a valid token and has no account", vp.getProductId());

            pendingPurchases.remove(vp.getProductId());
            fireOnPurchaseVerificationFinished(true);
        } else {
            // go ahead and verify
            verifyAcknowledgedPurchase(vp.getProductId(), preferences.hasAccount());
        }
    }

    private void verifyAcknowledgedPurchase(String productId, boolean withAccount) {
        // Returns silently when the product is no longer pending, for instance after its
        // acknowledgement failed.
        VerifiablePurchase vp = pendingPurchases.get(productId);
        if (vp == null) {
            // no longer pending
            return;
        }

        Timber.d("Try to verify purchase %s with the server", productId);

        // The server's answer for this product id is handled in onEvent(OnPurchaseVerified).
        contentManager.verifyPurchase(vp, withAccount);
    }

    private void fireOnPurchaseVerificationFinished(boolean success) {
        // The outcome is folded into the overall result even while other products are still
        // pending.
        isSuccess = isSuccess && success;
        if (pendingPurchases.size() == 0) {
            Timber.d("Firing OnPurchaseVerificationFinished(%b)", isSuccess);

            // Unregistering before posting stops this finished instance from handling any further
            // events.
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().post(new Event.OnPurchaseVerificationFinished(isSuccess));
        }
    }

    /**
     * Priority 10 delivers this event here before lower-priority subscribers, and MAIN runs the
     * handler on the main thread.
     */
    @Subscribe(priority = 10, threadMode = ThreadMode.MAIN)
    public void onEvent(Event.OnPurchaseVerified event) {
        // A failure that used account data is retried without it. Only a success, or a failure
        // without account data, resolves the product.
        if (!event.isSuccess() && event.usedAccount()) {
            Timber.w("Failed to verify issue %s with current account data", event.getProductId());

            // retry the verification without account data
            verifyAcknowledgedPurchase(event.getProductId(), false);
        } else {
            pendingPurchases.remove(event.getProductId());
            if (event.isSuccess()) {
                Timber.d("Verified purchase for productId %s", event.getProductId());

                // The event's issues carry the tokens; insertTokens stores only those that are
                // non-empty.
                databaseManager.insertTokens(event.getValue());
                fireOnPurchaseVerificationFinished(true);
            } else {
                Timber.w("Failed to verify purchase for productId %s", event.getProductId());

                fireOnPurchaseVerificationFinished(false);
            }
        }
    }

}
