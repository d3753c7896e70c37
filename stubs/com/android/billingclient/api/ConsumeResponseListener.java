// Stand-in for Play billing's ConsumeResponseListener (2.x): receives the answer to consuming a
// purchase.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
