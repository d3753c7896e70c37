// Stand-in for Play billing's PurchasesUpdatedListener (2.x): receives the purchases a billing flow
// ends with.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
