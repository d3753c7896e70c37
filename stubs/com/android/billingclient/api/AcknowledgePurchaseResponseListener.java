// Stand-in for Play billing's AcknowledgePurchaseResponseListener (2.x): receives the answer to
// BillingClient.acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
