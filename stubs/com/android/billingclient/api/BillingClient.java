// Stand-in for Play billing's BillingClient (2.x): there is no Play store here, so it answers as
// for
// a user who has paid for nothing. Setup reports OK; no product and no purchase exists unless a
// test's own call registers one (registerTestSku, registerTestPurchase; nothing in the app calls
// them); a billing flow ends as cancelled, never with a purchase. Answers that the real client
// gives through listeners come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    private static final List<SkuDetails> testSkus = new ArrayList<>();
    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: makes a product known to querySkuDetailsAsync. */
    public static synchronized void registerTestSku(SkuDetails skuDetails) {
        testSkus.add(skuDetails);
    }

    /** For tests only: makes a purchase known to queryPurchases. */
    public static synchronized void registerTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    /** For tests only: forgets every registered product and purchase. */
    public static synchronized void clearTestRegistrations() {
        testSkus.clear();
        testPurchases.clear();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /** There is no service connection to close. */
    public void endConnection() {
    }

    /**
     * Answers whether or not startConnection has run or endConnection has closed the client. Play
     * billing's client instead answers SERVICE_DISCONNECTED when it is not connected, and so do
     * its other calls.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK),
                    new ArrayList<>(testPurchases));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails skuDetails : testSkus) {
                if (params.skus.contains(skuDetails.getSku()) && skuDetails.getType().equals(params.type)) {
                    found.add(skuDetails);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    /** OK for the token of a registered purchase, ITEM_NOT_OWNED for any other. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : testPurchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    code = BillingResponseCode.OK;
                }
            }
        }
        final BillingResult result = new BillingResult(code);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    /** The flow starts (OK) and ends as if the user backed out: USER_CANCELED with no purchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            new BillingResult(BillingResponseCode.USER_CANCELED), null);
                }
            });
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** The stand-in never has a pending purchase of its own, so nothing changes. */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener set or without enablePendingPurchases. Play billing 2.x's
         * build throws IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
