/*
 * Immutable holder for a purchase's product id, raw JSON text and signature. All three are kept
 * exactly as given, without parsing.
 */
package heise.model;

public class VerifiablePurchase {
    private final String productId;
    private final String originalJson;
    private final String signature;

    public VerifiablePurchase(String productId, String originalJson, String signature) {
        this.productId = productId;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getProductId() {
        return productId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
